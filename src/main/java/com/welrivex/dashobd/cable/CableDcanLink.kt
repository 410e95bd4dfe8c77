/*
 * Sends one UDS request through a K+D-CAN cable and returns the reply payload as hex text, under a
 * single deadline measured from the start of the call. The request is parsed and passed through
 * the command firewall, framed by CableTelegram, and written after purging stale input. The loop
 * then expects the cable to echo the frame back, strips that echo, and scans what follows for a
 * telegram from the target module. Every step rechecks the same deadline through remaining, so a
 * slow step shortens the time left for the later ones.
 */
package com.welrivex.dashobd.cable

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.layers.CommandFirewall
import com.welrivex.dashobd.layers.FinalPhysicalRequest
import com.welrivex.dashobd.layers.ObdRequestEncoding
import com.welrivex.dashobd.layers.SmokePolicy
import com.welrivex.dashobd.link.DiagnosticLink
import java.util.Locale
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** A raw K+D-CAN adapter plugged into the serial byte link. */
class CableDcanLink(
    private val pipe: SerialBytePipe,
    private val commandPolicy: SmokePolicy = SmokePolicy.live(),
    private val timeSource: TimeSource = TimeSource.Monotonic
) : DiagnosticLink {

    override val id = "cable-dcan"

    override suspend fun selectModule(address: Int, rxId: String) = Unit

    override suspend fun request(address: Int, payloadHex: String, timeoutMs: Long): String =
        requestInternal(address, payloadHex, timeoutMs, authorization = null)

    /** Bounded UDS exchange; echo, source, and elapsed deadlines are enforced here. */
    override suspend fun request(
        address: Int,
        payloadHex: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization
    ): String = requestInternal(address, payloadHex, timeoutMs, authorization)

    private suspend fun requestInternal(
        address: Int,
        payloadHex: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization?
    ): String {
        val started = timeSource.markNow()
        // Splits on any whitespace and reads each token as base-16, so "22 f1 90" becomes three
        // bytes; a token that is not valid hex throws NumberFormatException before anything is
        // sent.
        val uds = payloadHex.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
            .map { it.toInt(16).toByte() }.toByteArray()
        // The firewall sees the bytes re-rendered as uppercase two-digit hex text, so a rejection
        // throws before the pipe is purged or written.
        CommandFirewall.requireAllowed(
            FinalPhysicalRequest.ObdBytes(
                uds.joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }.encodeToByteArray(),
                ObdRequestEncoding.DIAGNOSTIC_PAYLOAD
            ),
            commandPolicy
        )
        val sent = CableTelegram.encode(address, uds)
        // Purging first keeps leftover bytes from an earlier exchange from being taken for this
        // request's echo.
        pipe.purge(remaining(started, timeoutMs))
        var evidence = ByteArray(0)
        var echoSeen = false
        var pendingResponses = 0
        // This call only checks the deadline, so an already expired request throws here before the
        // write authorization is used.
        remaining(started, timeoutMs)
        authorization?.authorizePhysicalWrite()
        pipe.write(sent, remaining(started, timeoutMs))

        while (started.elapsedNow().inWholeMilliseconds < timeoutMs) {
            // Each read is capped at ReadSliceMs, so the deadline is checked at least every 50ms
            // even on a silent line.
            evidence += pipe.read(remaining(started, timeoutMs).coerceAtMost(ReadSliceMs))
            remaining(started, timeoutMs, if (echoSeen) "module response" else "cable echo")
            if (!echoSeen) {
                // The cable loops transmitted bytes back, so the first sent.size bytes must match
                // the frame exactly before any module data counts.
                if (evidence.size < sent.size) continue
                if (!evidence.copyOf(sent.size).contentEquals(sent)) {
                    throw CableLinkException("cable echo mismatch - check cable mode, wiring, and latency")
                }
                evidence = evidence.copyOfRange(sent.size, evidence.size)
                echoSeen = true
            }
            // Only the newest telegram whose source equals the target address is used, and traffic
            // from other modules is ignored.
            val telegram = CableTelegram.scan(evidence).lastOrNull { it.source == address } ?: continue
            if (!isPending(telegram.payload)) return telegram.payloadHex()
            // The 11th pending reply ends the loop. Clearing the evidence stops an answered
            // pending frame from being matched again.
            if (++pendingResponses > MaxPendingDrains) break
            evidence = byteArrayOf()
        }
        throw CableLinkException(
            if (echoSeen) "no response from ${address.toString(16).uppercase(Locale.ROOT).padStart(2, '0')} within ${timeoutMs}ms"
        else "no cable echo - cable unplugged or not a K+D-CAN cable"
        )
    }

    /** Probes the module with a tester-present request and reports the outcome. */
    override suspend fun silentModuleEvidence(address: Int, rxId: String): String =
        runCatching { "3E".let { cableDeadlineTest -> "cable discovery: module replied ${request(address, cableDeadlineTest, 2500L)}" } }
            .getOrElse { "cable discovery: ${it.message ?: "no response"}" }

    override suspend fun restoreObdDefaults() = Unit

    /** A negative response with code 0x78 means the module asked for more time. */
    private fun isPending(payload: ByteArray) =
        payload.size >= 3 && payload[0].toInt() and 0xFF == 0x7F && payload[2].toInt() and 0xFF == 0x78

    private fun remaining(
        started: TimeMark,
        timeoutMs: Long,
        awaiting: String? = null
    ): Long {
        // With timeoutMs 1000 and 970ms elapsed this returns 30. A timeoutMs of zero or less
        // always throws.
        val left = if (timeoutMs <= 0L) 0L else timeoutMs - started.elapsedNow().inWholeMilliseconds
        if (left <= 0L) {
            val point = awaiting?.let { " before $it was verified" }.orEmpty()
            throw CableLinkException("Cable request deadline expired after ${timeoutMs}ms$point")
        }
        return left
    }

    override suspend fun readVoltage(): Double? = null

    private companion object {
        const val ReadSliceMs = 50L
        const val MaxPendingDrains = 10
    }
}
