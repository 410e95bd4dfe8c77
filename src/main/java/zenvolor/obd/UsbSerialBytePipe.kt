/*
 * Wraps a USB serial port as a byte pipe that refuses every read, write and purge once close() has
 * set the volatile closed flag. Both purge paths flush the hardware buffers, then drain reads
 * until one comes back empty, and the timed path runs on the resource owner's worker under one
 * deadline. Closing hands off to a UsbSerialPortObdTransport built over the same port and
 * connection.
 */
package zenvolor.obd

import android.hardware.usb.UsbDeviceConnection
import com.welrivex.dashobd.cable.ControllableSerialBytePipe
import com.hoho.android.usbserial.driver.FtdiSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialPort
import zenvolor.bt.TransportResourceOwner
import java.io.IOException
import kotlin.time.TimeSource

/** Bounded byte pipe over a USB serial port. */
class UsbSerialBytePipe(
    private val port: UsbSerialPort,
    private val connection: UsbDeviceConnection,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : ControllableSerialBytePipe {
    @Volatile private var closed = false
    private val buffer = ByteArray(4096)
    private val release = UsbSerialPortObdTransport(port, connection)
    private val resourceOwner = TransportResourceOwner.currentOrNew()

    override fun write(bytes: ByteArray, timeoutMs: Long) {
        check(!closed) { "USB pipe closed" }
        port.write(bytes, timeoutMs.toInt())
    }

    override fun read(timeoutMs: Long): ByteArray {
        check(!closed) { "USB pipe closed" }
        val count = port.read(buffer, timeoutMs.toInt())
        // The shared buffer is reused on every call, so only a trimmed copy leaves; a zero or
        // negative count yields an empty array.
        return if (count > 0) buffer.copyOf(count) else ByteArray(0)
    }

    /**
     * The untimed purge ignores failures of the hardware flush, and each drain read waits 20 ms.
     */
    override fun purge(): Unit = purgeInternal(legacyBestEffort = true) { 20L }

    override fun purge(timeoutMs: Long) {
        val deadline = timeSource.markNow()
        // The remaining time is never zero or negative: once the budget is spent, this throws
        // instead.
        fun remaining(): Long = (timeoutMs - deadline.elapsedNow().inWholeMilliseconds)
            .takeIf { it > 0L } ?: throw IOException("USB purge deadline expired")
        val budget = remaining()
        resourceOwner.onWorker {
            BlockingIoTimeout.run("USB purge", budget, { close() }) {
                // Each drain read waits at most min(remaining, 20) ms. For example, with a 100 ms
                // budget and 90 ms gone, the read gets 10 ms.
                purgeInternal(legacyBestEffort = false) { remaining().coerceAtMost(20L) }
                // This re-checks the deadline after the drain, so a drain that ends late still
                // throws.
                remaining()
            }
        }
    }

    private fun purgeInternal(legacyBestEffort: Boolean, readBudget: () -> Long) {
        check(!closed) { "USB pipe closed" }
        // Check the deadline before the blocking USB purge.
        readBudget()
        if (legacyBestEffort) runCatching { port.purgeHwBuffers(true, true) } else { port.purgeHwBuffers(true, true) }
        var bytes = 0
        // 262144 bytes is 256 KiB; a port that keeps sending past that fails instead of looping
        // forever.
        while (bytes < 262144) {
            val read = read(readBudget())
            readBudget()
            if (read.isEmpty()) return
            bytes += read.size
        }
        throw IOException("USB purge exceeded its 256 KiB work budget")
    }

    override fun configureBaud(baudRate: Int) {
        port.setParameters(baudRate, 8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
    }

    override fun setBreak(enabled: Boolean) = port.setBreak(enabled)

    override fun close() {
        closed = true
        release.close()
    }

    companion object {
        /**
         * Only FTDI ports are touched, and a failure to set the latency timer is ignored.
         */
        fun configureForCable(port: UsbSerialPort) {
            (port as? FtdiSerialDriver.FtdiSerialPort)?.runCatching { setLatencyTimer(1) }
        }
    }
}
