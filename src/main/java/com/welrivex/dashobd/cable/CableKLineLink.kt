/*
 * Sends diagnostic requests over a K-line serial cable, and refuses every call unless enabled is
 * true. Before a module is addressed, selectModule wakes it using the initializer routine that
 * matches mode, then records the address so later requests skip that step until restoreObdDefaults
 * clears it. Each exchange passes the payload through the command firewall, encodes it as a
 * telegram, purges the pipe and writes the frame. It then reads until the timeout, strips the
 * cable's own echo, and returns the last reply from the addressed source that is not
 * response-pending.
 */
package com.welrivex.dashobd.cable

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.layers.CommandFirewall
import com.welrivex.dashobd.layers.FinalPhysicalRequest
import com.welrivex.dashobd.layers.ObdRequestEncoding
import com.welrivex.dashobd.layers.SmokePolicy
import com.welrivex.dashobd.link.DiagnosticLink
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlinx.coroutines.delay

class CableKLineLink(
    private val pipe: ControllableSerialBytePipe,
    private val mode: CableKLineMode,
    private val enabled: Boolean = false,
    timing: KLineDelay = object : KLineDelay {
        override suspend fun waitMillis(millis: Long) = delay(millis)
    },
    private val commandPolicy: SmokePolicy = SmokePolicy.live(),
) : DiagnosticLink {
    override val id = "cable-kline-experimental"
    private val initializer = CableKLineInitializer(pipe, timing)
    private var initializedAddress: Int? = null

    override suspend fun selectModule(address: Int, rxId: String) {
        requireEnabled()
        // A repeated address skips the wake-up, so the module stays initialized until
        // restoreObdDefaults resets the address.
        if (initializedAddress == address) return
        when (mode) {
            CableKLineMode.KWP_FAST_10400 -> initializer.fastInit()
            CableKLineMode.ISO9141_SLOW_5_BAUD -> {
                // Slow init is followed by no StartCommunication exchange here, and the address is
                // recorded as soon as it returns.
                initializer.slowInit(address, 3_000L)
                initializedAddress = address
                return
            }
        }

        // The reply's first byte must be C1 or 7F, so a negative response still counts as
        // acknowledged, while an empty or non-hex reply becomes null and throws.
        val reply = exchange(source = address, payloadHex = "81", timeoutMs = 1_500L)
        val service = reply.substringBefore(' ').toIntOrNull(16)
        if (service != 0xC1 && service != 0x7F) {
            throw CableLinkException("K-line fast init StartCommunication was not acknowledged")
        }
        initializedAddress = address
    }

    override suspend fun request(address: Int, payloadHex: String, timeoutMs: Long): String {
        requireEnabled()
        // The empty rxId is passed only to satisfy the signature; nothing in selectModule reads
        // it.
        if (initializedAddress != address) selectModule(address, "")
        return exchange(address, payloadHex, timeoutMs)
    }

    override suspend fun request(
        address: Int,
        payloadHex: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization,
    ): String {
        requireEnabled()
        if (initializedAddress != address) selectModule(address, "")
        return exchange(address, payloadHex, timeoutMs, authorization)
    }

    override suspend fun restoreObdDefaults() {
        initializedAddress = null
    }

    private fun requireEnabled() {
        if (!enabled) throw CableLinkException("Experimental BMW K-line support is disabled")
    }

    private fun exchange(
        source: Int,
        payloadHex: String,
        timeoutMs: Long,
        authorization: PhysicalWriteAuthorization? = null,
    ): String {
        val started = TimeSource.Monotonic.markNow()
        // For example, "10  81" becomes the bytes 0x10 and 0x81, and a token that is not hex
        // throws NumberFormatException before anything is written.
        val payload = payloadHex.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
            .map { it.toInt(16).toByte() }
            .toByteArray()

        // Re-serializes the bytes as uppercase two-digit hex, so "a 81" reaches the firewall as
        // "0A 81".
        val command = payload.joinToString(" ") { it.toInt().and(0xFF).toString(16).uppercase().padStart(2, '0') }
        CommandFirewall.requireAllowed(
            FinalPhysicalRequest.ObdBytes(command.encodeToByteArray(), ObdRequestEncoding.DIAGNOSTIC_PAYLOAD),
            commandPolicy,
        )

        val frame = CableTelegram.encode(source, payload)
        // Purging first keeps stale bytes from being taken as the echo or as a reply.
        pipe.purge()
        // Authorization runs only on the authorized overload, after the firewall has passed and
        // just before the write.
        authorization?.authorizePhysicalWrite()
        pipe.write(frame, remaining(started, timeoutMs))

        var generated = byteArrayOf()
        var echoConsumed = false
        while (started.elapsedNow().inWholeMilliseconds < timeoutMs) {
            // Each read is capped at 50 ms so the loop rechecks the deadline often.
            val chunk = pipe.read(remaining(started, timeoutMs).coerceAtMost(50L))
            generated += chunk
            // The cable echoes the transmitted frame first; verify and drop it before parsing replies.
            if (!echoConsumed) {
                if (generated.size < frame.size) continue
                if (!generated.copyOf(frame.size).contentEquals(frame)) {
                    throw CableLinkException("K-line cable echo mismatch")
                }
                generated = generated.copyOfRange(frame.size, generated.size)
                echoConsumed = true
            }
            // The whole buffer is rescanned each pass; the last telegram from the addressed source
            // that is not a response-pending reply (7F xx 78) is returned.
            CableTelegram.scan(generated)
                .lastOrNull { it.source == source && !isResponsePending(it.payloadHex()) }
                ?.let { return it.payloadHex() }
        }
        throw CableLinkException(if (echoConsumed) "K-line module did not respond" else "K-line cable echo timed out")
    }

    // For example, "7F 21 78" counts as pending, so the loop keeps waiting for a later reply.
    private fun isResponsePending(payloadHex: String): Boolean {
        val bytes = payloadHex.trim().split(Regex("\\s+")).map { it.toIntOrNull(16) }
        return bytes.size >= 3 && bytes[0] == 0x7F && bytes[2] == 0x78
    }

    // The floor of 1 ms keeps the timeout positive even after the deadline has passed.
    private fun remaining(started: TimeMark, timeoutMs: Long): Long =
        (timeoutMs - started.elapsedNow().inWholeMilliseconds).coerceAtLeast(1L)
}
