package com.welrivex.dashobd.link

import com.welrivex.dashobd.bmw.BmwDcanChannel
import com.welrivex.dashobd.bmw.BmwDcanProtocol
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException
import kotlin.time.TimeSource

/**
 * [DiagnosticLink] over an ELM327 adapter talking BMW DCAN.
 */
class ElmDcanLink(
    private val channel: BmwDcanChannel,
    private val timeSource: TimeSource = TimeSource.Monotonic,
) : DiagnosticLink {

    override val id: String = "elm-dcan"
    private var selectedRxId = "612"

    /**
     * Selects the module and configures the ELM for raw DCAN frames.
     *
     * Automatic CAN formatting is disabled; ISO-TP framing and flow control are built by
     * [BmwDcanProtocol].
     */
    override suspend fun selectModule(address: Int, rxId: String) {
        // Normalizes to three uppercase digits: "0x612" becomes "612" and "12" becomes "012".
        selectedRxId = rxId.uppercase().removePrefix("0X").padStart(3, '0')
        listOf(
            "ATE0",
            "ATL0",
            "ATH1",
            "ATSP6",
            "ATCAF0",
            "ATSH 6F1",
            "ATCRA $selectedRxId",
            "ATAT1",
            "ATST 19",
        ).forEach { channel.command(it) }
    }

    /** Like [selectModule] but only re-sends formatting, header, receive filter and adaptive timing. */
    override suspend fun selectModuleForLivePolling(address: Int, rxId: String) {
        selectedRxId = rxId.uppercase().removePrefix("0X").padStart(3, '0')
        listOf(
            "ATCAF0",
            "ATSH 6F1",
            "ATCRA $selectedRxId",
            "ATAT1",
        ).forEach { channel.command(it) }
    }

    override suspend fun request(address: Int, payloadHex: String, timeoutMs: Long): String {
        // service is null when the payload is blank or its first token isn't hex.
        val service = payloadHex.trim().split(Regex("\\s+")).firstOrNull()?.toIntOrNull(16)
        var lastArgo = ""
        if (service == 0x14) {
            runCatching { channel.command("ATST FF") }
        }
        try {
            val session = timeSource.markNow()
            // All attempts share one timeoutMs budget, and each uses a different flow-control delay.
            // With a budget of 1000 ms and 700 ms already spent, the next attempt gets 300 ms.
            for (flowControlDelayMs in ReadRetryDelaysMs) {
                val attemptTimeoutMs = timeoutMs - session.elapsedNow().inWholeMilliseconds
                if (attemptTimeoutMs <= 0) break
                val attempt = requestAttempt(address, payloadHex, attemptTimeoutMs, service, flowControlDelayMs)
                // Blank attempts don't overwrite an earlier partial answer, so the last non-blank
                // reply is returned when none is complete.
                if (attempt.isNotBlank()) {
                    lastArgo = attempt
                }
                if (isCompleteResponse(service, attempt)) {
                    return attempt
                }
            }
            return lastArgo
        } finally {
            if (service == 0x14) withContext(NonCancellable) { runCatching { channel.command("ATST 19") } }
        }
    }

    /**
     * Single read attempt without the retry schedule of [request].
     */
    override suspend fun requestOnce(address: Int, payloadHex: String, timeoutMs: Long): String {
        val service = payloadHex.trim().split(Regex("\\s+")).firstOrNull()?.toIntOrNull(16)
        if (service == 0x14) {
            runCatching { channel.command("ATST FF") }
        }
        return try {
            requestAttempt(address, payloadHex, timeoutMs, service, flowControlDelayMs = 0L)
        } finally {
            if (service == 0x14) withContext(NonCancellable) { runCatching { channel.command("ATST 19") } }
        }
    }

    private suspend fun requestAttempt(
        address: Int,
        payloadHex: String,
        timeoutMs: Long,
        service: Int?,
        flowControlDelayMs: Long,
    ): String {
        val response = if (service == 0x14) {
            // Clear DTCs is sent without a flow-control frame.
            channel.command(
                command = BmwDcanProtocol.commandFrame(address, payloadHex),
                timeoutMs = timeoutMs,
            )
        } else {
            channel.requestWithFlowControl(
                // The DS2 target byte is inside the PCI payload; the ELM adapter header remains 0x6F1.
                request = BmwDcanProtocol.commandFrame(address, payloadHex),
                flowControl = BmwDcanProtocol.flowControlFrame(address),
                flowControlDelayMs = flowControlDelayMs,
                readTimeoutMs = timeoutMs,
            )
        }
        var raw = response.toString()
        var reassembled = BmwDcanProtocol.reassembleIsoTp(raw, selectedRxId)
        var pending = 0
        // Each pending drain sends another flow-control frame and may wait the full timeoutMs, so
        // one attempt can take up to four times timeoutMs.
        while (BmwDcanProtocol.isResponsePending(reassembled) && pending < MaxPendingDrainReads) {
            // Frames are appended to raw rather than replacing it, so reassembly always sees every
            // frame received so far.
            raw += " " + channel.command(
                command = BmwDcanProtocol.flowControlFrame(address),
                timeoutMs = timeoutMs,
            )
            reassembled = BmwDcanProtocol.reassembleIsoTp(raw, selectedRxId)
            pending++
        }

        return reassembled
    }

    private fun isCompleteResponse(requestService: Int?, payload: String): Boolean {
        if (payload.isBlank() || BmwDcanProtocol.isResponsePending(payload)) return false
        val bytes = payload.split(Regex("\\s+")).mapNotNull { it.toIntOrNull(16) }
        val first = bytes.firstOrNull() ?: return false
        // A negative response (7F) counts as complete, so it ends the retries.
        if (first == 0x7f) return true
        if (requestService == 0x18) {
            if (first != 0x58) return false
            val dtcCount = bytes.getOrNull(1) ?: return false
            // Each DTC takes three bytes after the 58 and count bytes. A count of 2 needs at least
            // 8 bytes.
            return bytes.size >= 2 + dtcCount * 3
        }
        // A payload without a parseable hex first byte can never count as complete.
        val requestSid = requestService ?: return false
        // A positive reply carries the request SID plus 0x40, so 0x22 expects 0x62.
        return first == (requestSid + 0x40) and 0xff
    }

    /**
     * Opens the receive filter, sends a `18 02 FF FF` probe and reports which CAN IDs answered.
     * The module's receive filter and timing are restored afterwards.
     */
    override suspend fun silentModuleEvidence(address: Int, rxId: String): String {
        return try {
            // Open the receive filter and use the maximum timeout for the probe.
            listOf("AT CRA", "ATCM 000", "ATCF 000", "ATAT0", "ATST FF").forEach { channel.command(it) }
            val raw = channel.command(
                BmwDcanProtocol.commandFrame(address, "18 02 FF FF"),
                timeoutMs = 2_500,
            )
            val ids = responseCanIds(raw)
            if (ids.isEmpty()) {
                "discovery: still silent with receive filter open and ~1 s window"
            } else {
                "discovery: response on CAN ID(s) ${ids.joinToString(",")} with filter open and ~1 s " +
                    "window (expected ${rxId.uppercase()})"
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown rather than turned into a result string.
            throw e
        } catch (e: Exception) {
            "discovery: probe failed (${e.message ?: e::class.simpleName ?: "exception"})"
        } finally {
            // The filter and timing are restored even when the probe fails or is cancelled.
            withContext(NonCancellable) { runAtCraCommands(rxId) }
        }
    }

    /** Restores the receive filter and timing for [rxId]; failures are ignored. */
    private suspend fun runAtCraCommands(rxId: String) {
        listOf(
            "ATCRA ${rxId.uppercase().removePrefix("0X").padStart(3, '0')}",
            "ATAT1",
            "ATST 19",
        ).forEach { runCatching { channel.command(it) } }
    }

    override suspend fun restoreObdDefaults() {
        // Each command runs on its own, so one failure doesn't skip the others.
        runCatching { channel.command("AT AR") }
        runCatching { channel.command("ATCAF1") }
        runCatching { channel.command("ATSH 7DF") }
    }

    override suspend fun readVoltage(): Double? = BmwDcanProtocol.parseVoltage(channel.command("ATRV"))

    /** Extracts the distinct 11-bit CAN IDs of frames addressed to the tester (F1) in [raw]. */
    private fun responseCanIds(raw: String): List<String> {
        // Separators within each frame line are dropped, so spaced output like "612 F1 03" still matches.
        return raw.uppercase().split(Regex("[\\r\\n>]+")).mapNotNull { line ->
            val hex = line.filter { it.isDigit() || it in 'A'..'F' }
            DiscoveryFrame.find(hex)?.takeIf { it.range.first == 0 }?.groupValues?.get(1)
        }.distinct()
    }

    private companion object {
        val DiscoveryFrame = Regex("""([0-9A-F]{3})F1[0-9A-F]""")
        val ReadRetryDelaysMs = listOf(250L, 200L, 300L, 150L, 350L)
        const val MaxPendingDrainReads = 3

        /**
         * Time budget for the discovery `18 02` probe.
         */
        const val DiscoveryTimeoutMs = 2_500L
    }
}
