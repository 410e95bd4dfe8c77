/*
 * Sends text commands over a USB serial port, each ended with a carriage return, and collects the
 * reply until a '>' prompt arrives. In transact, one deadline mark spans both the write and the
 * read, so timeoutMs bounds the whole exchange. A write first passes the command policy check and
 * any authorization; pendingPrompt turns true after a completed write and false once a prompt is
 * read. Close releases the port and the connection separately and reports either failure as an
 * IOException.
 */
package zenvolor.obd

import android.hardware.usb.UsbDeviceConnection
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.layers.SmokePolicy
import com.hoho.android.usbserial.driver.UsbSerialPort
import zenvolor.bt.ResourceRelease
import zenvolor.diagnostic.ProductionDiagnosticExecutionPolicy
import java.io.IOException
import kotlin.time.TimeMark
import kotlin.time.TimeSource

class UsbSerialPortObdTransport(
    private val port: UsbSerialPort,
    private val connection: UsbDeviceConnection,
    private val readTimeoutMs: Int = 1200,
    private val writeTimeoutMs: Int = 1200,
    private val responseTimeoutMs: Int = 5000,
    private val commandPolicy: SmokePolicy = ProductionDiagnosticExecutionPolicy.currentPolicy(),
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : RawObdTransport {

    @Volatile private var closed = false
    /**
     * This is true between a finished write and the read that sees its prompt; a failed read
     * leaves it true.
     */
    @Volatile private var pendingPrompt = false

    override val hasPendingPrompt: Boolean
        get() = pendingPrompt

    /**
     * Uses responseTimeoutMs, which is 5000 ms by default, as the total budget.
     */
    fun transact(command: String): String = transact(command, responseTimeoutMs.toLong())

    override fun transact(command: String, timeoutMs: Long): String {
        return transactInternal(command, timeoutMs, authorization = null)
    }

    override fun transact(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String = transactInternal(command, timeoutMs, authorization)

    private fun transactInternal(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization?,
    ): String {
        check(!closed) { "Transport closed" }
        // The write and the read share this mark, so time spent writing reduces the time left for
        // reading.
        val deadline = timeSource.markNow()

        writeRawInternal(command, timeoutMs, authorization, deadline)
        return readUntilPrompt(command, timeoutMs, deadline)
    }

    override fun writeRaw(command: String, timeoutMs: Long) {
        writeRawInternal(command, timeoutMs, authorization = null)
    }

    override fun writeRaw(command: String, timeoutMs: Long, authorization: PhysicalWriteAuthorization) {
        writeRawInternal(command, timeoutMs, authorization)
    }

    private fun writeRawInternal(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization?,
        deadline: TimeMark = timeSource.markNow(),
    ) {
        check(!closed) { "Transport closed" }
        check(timeoutMs > 0) { "USB write deadline expired" }
        // The policy check and the authorization both run before any byte reaches the port, so a
        // rejected command sends nothing.
        requireAllowedFinalVehicleCommand(command, commandPolicy)
        val payload = "$command\r".toByteArray(Charsets.US_ASCII)
        authorization?.authorizePhysicalWrite()
        // For example, with timeoutMs 1200 and 200 ms already gone, the port write gets 1000 ms.
        val writeTimeout = (timeoutMs - deadline.elapsedNow().inWholeMilliseconds).takeIf { it > 0 }
            ?: error("USB write deadline expired")
        port.write(payload, writeTimeout.coerceAtMost(Int.MAX_VALUE.toLong()).toInt())
        // A write that ends at or after the deadline throws here, and pendingPrompt keeps its old
        // value.
        if (timeoutMs - deadline.elapsedNow().inWholeMilliseconds <= 0) error("USB write deadline expired")
        pendingPrompt = true
    }

    /**
     * A raw read starts its own deadline when called, not when the command was written.
     */
    override fun readRawUntilPrompt(timeoutMs: Long): String = readUntilPrompt("raw command", timeoutMs)

    private fun readUntilPrompt(
        command: String,
        timeoutMs: Long,
        deadline: TimeMark = timeSource.markNow(),
    ): String {
        val buffer = ByteArray(256)
        val out = StringBuilder()
        while (!closed) {
            // Each chunk read is bounded by the time left, so a silent port ends in a timeout
            // error rather than an endless wait.
            val read = port.read(buffer, readUntilPromptRemaining(timeoutMs, deadline, command))
            check(!closed) { "Transport closed while reading $command" }
            // An empty read only re-checks the deadline, which throws once the time is used up,
            // and then tries again.
            if (read <= 0) {
                readUntilPromptRemaining(timeoutMs, deadline, command)
                continue
            }
            val chunk = String(buffer, 0, read, Charsets.US_ASCII)
            out.append(chunk)
            readUntilPromptRemaining(timeoutMs, deadline, command)
            // The returned text includes the prompt and anything after it in the same chunk.
            if (chunk.contains('>') || out.contains('>')) {
                pendingPrompt = false
                return out.toString()
            }
            // The limit applies only to text read before any prompt, so a reply that contains a
            // prompt can be slightly longer.
            if (out.length > 8192) error("USB serial response exceeded limit while reading $command")
        }
        // The loop only ends here when closed became true before the next read.
        error("Transport closed while reading $command")
    }

    private fun readUntilPromptRemaining(timeoutMs: Long, deadline: TimeMark, command: String): Int {
        if (timeoutMs <= 0) error("USB serial response timed out while reading $command")
        val remaining = (timeoutMs - deadline.elapsedNow().inWholeMilliseconds).takeIf { it > 0 }
            ?: error("USB serial response timed out while reading $command")
        // For example, with timeoutMs 5000 and 4500 ms gone, the chunk timeout is min(500, 1200) =
        // 500 ms.
        val chunkTimeout = minOf(remaining, readTimeoutMs.toLong(), Int.MAX_VALUE.toLong()).toInt()
        check(chunkTimeout > 0) { "USB read timeout must be positive" }
        return chunkTimeout
    }

    override fun close() {
        closed = true
        // Close the port and the connection independently so that a failed
        // port close still releases the connection.
        val portFailure = runCatching { portRelease.close() }.exceptionOrNull()
        val connectionFailure = runCatching { connectionRelease.close() }.exceptionOrNull()
        // If both releases fail, the connection's failure becomes the cause.
        if (portFailure != null || connectionFailure != null) {
            throw IOException(
                "USB resources are not fully released; retry teardown before reconnecting",
                connectionFailure ?: portFailure,
            )
        }
    }

    private val portRelease = ResourceRelease({
        try {
            port.close()
        } catch (failure: Exception) {
            // A failed port close is ignored when the port reports itself closed; if isOpen itself
            // throws, the original failure is rethrown.
            if (!runCatching { !port.isOpen }.getOrDefault(false)) throw failure
        }
    })
    private val connectionRelease = ResourceRelease({
        try {
            connection.close()
        } catch (failure: Exception) {
            // A failed close is ignored when the file descriptor already reads -1; if that check
            // throws, the original failure is rethrown.
            if (!runCatching { connection.fileDescriptor == -1 }.getOrDefault(false)) throw failure
        }
    })

}
