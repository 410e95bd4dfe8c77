/*
 * Sends ASCII commands to an OBD adapter over a pair of byte streams and collects each reply up to
 * the '>' prompt, with a time budget for each call. transact takes one start mark and passes it to
 * both the write path and the read path, so they share a deadline. writeRaw and the public
 * readRawUntilPrompt each start their own. pendingPrompt is set after a write and cleared when the
 * prompt arrives. A read timeout while it is set marks the response abandoned, and the next write
 * or transact then closes the transport and fails.
 */
package zenvolor.obd

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.layers.SmokePolicy
import zenvolor.bt.ResourceRelease
import zenvolor.bt.TransportResourceOwner
import zenvolor.diagnostic.ProductionDiagnosticExecutionPolicy
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.time.TimeMark
import kotlin.time.TimeSource

class StreamObdTransport(
    private val input: InputStream,
    private val output: OutputStream,
    private val commandPolicy: SmokePolicy = ProductionDiagnosticExecutionPolicy.currentPolicy(),
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : RawObdTransport {
    /**
     * Volatile so that a close or quarantine from another thread is seen by the polling loop in
     * readRawUntilPrompt.
     */
    @Volatile private var closed = false
    @Volatile private var pendingPrompt = false
    /**
     * Set only by a read timeout while a prompt is owed; reading a prompt clears it.
     */
    @Volatile private var abandonedResponsePending = false
    /**
     * Each stream has its own release so close can attempt both even when one of them fails.
     */
    private val inputRelease = ResourceRelease({ input.close() })
    private val outputRelease = ResourceRelease({ output.close() })
    /**
     * Captured at construction; when present, each write block runs through its onWorker instead
     * of directly on the calling thread.
     */
    private val resourceOwner = TransportResourceOwner.currentOrNull()

    override val hasPendingPrompt: Boolean
        get() = pendingPrompt

    override fun transact(command: String, timeoutMs: Long): String =
        transactInternal(command, timeoutMs, authorization = null)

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
        if (closed) throw IOException("Transport closed")
        if (abandonedResponsePending) {
            close()
            // Closing here forces a reconnect, since bytes still owed for the earlier command
            // would be read as this command's reply.
            throw IOException("Previous response did not reach a prompt; reconnect before sending $command")
        }
        val started = timeSource.markNow()
        // Checked after the mark so a non-positive budget fails before anything is written, with
        // an empty partial response.
        if (timeoutMs <= 0L) throw PromptReadTimeoutException("", timeoutMs, "Operation deadline expired")
        // Passing started makes write and read share one deadline: with timeoutMs 1000 and a write
        // that takes 300 ms, the read has about 700 ms left.
        writeRawInternal(command, timeoutMs, authorization, started)
        return readRawUntilPrompt(command, timeoutMs, started)
    }

    override fun writeRaw(command: String, timeoutMs: Long) {
        writeRawInternal(command, timeoutMs, authorization = null)
    }

    override fun writeRaw(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ) {
        writeRawInternal(command, timeoutMs, authorization)
    }

    private fun writeRawInternal(
        command: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization?,
        started: TimeMark = timeSource.markNow(),
    ) {
        if (closed) throw IOException("Transport closed")
        if (timeoutMs <= 0L) throw IOException("Write deadline expired")
        if (abandonedResponsePending) {
            close()
            throw IOException("Previous response did not reach a prompt; reconnect before sending $command")
        }
        // The policy check runs before authorization and before any bytes are sent, so a rejected
        // command leaves the stream untouched.
        requireAllowedFinalVehicleCommand(command, commandPolicy)
        val write = {
            BlockingIoTimeout.run("write $command", remainingWriteMs(timeoutMs, started), { close() }) {
                // Authorization happens inside the timed block. The remaining time is checked
                // again before the write, so an authorization that used up the budget throws
                // instead of writing, and again after flush, so an overrunning write fails.
                authorization?.authorizePhysicalWrite()
                remainingWriteMs(timeoutMs, started)
                // Each command ends with a carriage return and is encoded as US-ASCII.
                output.write(("$command\r").toByteArray(Charsets.US_ASCII))
                output.flush()
                remainingWriteMs(timeoutMs, started)
            }
        }
        resourceOwner?.onWorker(write) ?: write()
        // Set only after the write block returns, so a failed write does not mark a prompt as
        // owed.
        pendingPrompt = true
    }

    /**
     * Returns what is left of the budget or throws: timeoutMs 500 with 120 ms elapsed gives 380;
     * at 500 ms elapsed or more it throws.
     */
    private fun remainingWriteMs(
        timeoutMs: Long,
        started: TimeMark,
    ): Long = (timeoutMs - started.elapsedNow().inWholeMilliseconds).takeIf { it > 0L }
        ?: throw IOException("Write deadline expired")

    /**
     * Starts a fresh deadline, so a read after writeRaw gets its own full timeoutMs.
     */
    override fun readRawUntilPrompt(timeoutMs: Long): String = readRawUntilPrompt("raw command", timeoutMs)

    private fun readRawUntilPrompt(
        command: String,
        timeoutMs: Long,
        started: TimeMark = timeSource.markNow(),
    ): String {
        val response = StringBuilder()

        fun remainingReadTimeout(): Long {
            val elapsed = started.elapsedNow().inWholeMilliseconds
            // A non-positive timeoutMs counts as already expired.
            val remaining = if (timeoutMs > 0L) timeoutMs - elapsed else 0L
            if (remaining <= 0L) {
                // A written command whose prompt never arrived blocks further commands until reconnect.
                if (pendingPrompt) abandonedResponsePending = true
                throw PromptReadTimeoutException(
                    response.toString(),
                    elapsed,
                    "Timed out after ${timeoutMs}ms waiting for prompt while reading response to $command",
                )
            }
            return remaining
        }

        // Polls available() instead of blocking in read, so a closed flag or the deadline is
        // noticed between bytes.
        while (!closed) {
            remainingReadTimeout()
            if (input.available() > 0) {
                remainingReadTimeout()
                val code = input.read()
                if (code == -1) throw IOException("Stream closed before prompt while reading response to $command")
                val char = code.toChar()
                response.append(char)
                // Checked after the byte is stored, so a prompt arriving past the deadline still
                // times out, and the exception carries the partial text.
                remainingReadTimeout()
                if (char == '>') {
                    pendingPrompt = false
                    abandonedResponsePending = false
                    return response.toString()
                }
                // The prompt test comes first, so the limit is hit only when the 8193rd character
                // is not a prompt.
                if (response.length > MAX_RESPONSE_CHARS) {
                    throw IOException("Response exceeded $MAX_RESPONSE_CHARS chars while reading $command")
                }
            } else {
                // Sleeps at most POLL_SLEEP_MS and never past the deadline: with 10 ms left it
                // sleeps 10.
                Thread.sleep(minOf(POLL_SLEEP_MS, remainingReadTimeout()))
            }
        }
        throw IOException("Transport closed while reading response to $command")
    }

    /**
     * Only marks closed without releasing the streams; later calls fail and the read loop stops.
     */
    internal fun quarantine() {
        closed = true
    }

    override fun close() {
        quarantine()
        // Both releases are attempted even if the first throws; the input failure is preferred as
        // the cause.
        val inputFailure = runCatching { inputRelease.close() }.exceptionOrNull()
        val outputFailure = runCatching { outputRelease.close() }.exceptionOrNull()
        if (inputFailure != null || outputFailure != null) throw IOException("Stream release incomplete", inputFailure ?: outputFailure)
    }

    private companion object {
        const val MAX_RESPONSE_CHARS = 8192
        const val POLL_SLEEP_MS = 15L
    }
}
