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
        // Each frame starts at a token that is not a two-digit data byte (the header, or a whole
        // line when spaces are off). Non-hex characters within a frame are dropped.
        val frames = mutableListOf<StringBuilder>()
        for (token in raw.uppercase().split(Regex("\\s+"))) {
            if (token.isEmpty()) continue
            if (token.length != 2 || frames.isEmpty()) frames.add(StringBuilder())
            frames.last().append(token.filter { it.isDigit() || it in 'A'..'F' })
        }
        // The frame type is taken as the hex digit after the first five of a frame and must be
        // followed by twelve more.
        val first = frames.any { Regex("^[0-9A-F]{5}1[0-9A-F]{12}").containsMatchIn(it) }
        val consecutive = frames.any { Regex("^[0-9A-F]{5}2[0-9A-F]{12}").containsMatchIn(it) }
        return first && !consecutive
    }
}
