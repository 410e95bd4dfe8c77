package zenvolor.obd

import com.welrivex.dashobd.bmw.BmwDcanChannel
import kotlinx.coroutines.delay

/** Adapts [ObdTransport] to the BMW DCAN channel interface. */
class TransportBackedDcanChannel(
    private val transport: ObdTransport,
) : BmwDcanChannel {
    override suspend fun command(command: String, timeoutMs: Long): String =
        transport.transact(command, timeoutMs)

    /**
     * Sends [request]; if the answer is an ISO-TP first frame without its
     * consecutive frames, sends [flowControl] after [flowControlDelayMs]
     * and returns both responses joined by a space.
     */
    override suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        flowControlDelayMs: Long,
        readTimeoutMs: Long,
    ): String {
        // On the raw path, writing and reading each start their own deadline. One exchange can
        // therefore take close to twice readTimeoutMs.
        val raw = transport as? RawObdTransport
        val first = if (raw != null) {
            raw.writeRaw(request, readTimeoutMs)
            raw.readRawUntilPrompt(readTimeoutMs)
        } else {
            transport.transact(request, readTimeoutMs)
        }
        if (!isIncompleteMultiFrame(first)) return first
        // The delay runs only when positive. Zero or negative sends the flow control immediately.
        if (flowControlDelayMs > 0L) delay(flowControlDelayMs)
        val second = if (raw != null) {
            raw.writeRaw(flowControl, readTimeoutMs)
            raw.readRawUntilPrompt(readTimeoutMs)
        } else {
            transport.transact(flowControl, readTimeoutMs)
        }
        return "$first $second"
    }

    /**
     * True when the adapter reported STOPPED, or when the hex digits of the
     * response hold an ISO-TP first frame (PCI nibble `1`) but no
     * consecutive frame (PCI nibble `2`).
     */
    private fun isIncompleteMultiFrame(raw: String): Boolean {
        if (raw.contains("STOPPED", ignoreCase = true)) return true
        // Spaces and other non-hex characters are dropped, so frames are matched across the
        // adapter's separators.
        val bytes = raw.uppercase()
            .filter { it.isDigit() || it in 'A'..'F' }
        // The frame type is taken as the hex digit after any five others and must be followed by
        // twelve more. It can match anywhere in the joined digits.
        val first = Regex("[0-9A-F]{5}1[0-9A-F]{12}").containsMatchIn(bytes)
        val consecutive = Regex("[0-9A-F]{5}2[0-9A-F]{12}").containsMatchIn(bytes)
        return first && !consecutive
    }
}
