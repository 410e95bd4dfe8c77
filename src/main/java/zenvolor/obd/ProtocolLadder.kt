/*
 * Walks a list of ATSP protocol selections: it sends each selection to the transport, then probes
 * with 0100 until a response holds a Mode 01 payload of at least four bytes. On success it builds
 * responder evidence from frames that contain 41 00. For the automatic rung it also asks the
 * adapter which protocol it chose. Each failed step is added to a running list that ends up in the
 * failure message. The consecutive-failure counter carries across rungs and is reset only when a
 * 0100 probe returns a reply that does not qualify.
 */
package zenvolor.obd

import com.welrivex.dashobd.layers.ResponderEvidence
import java.util.concurrent.CancellationException

/**
 * Protocol detection over an [ObdTransport].
 *
 * Each rung is selected with ATSP and probed with 0100 until one yields a
 * Mode 01 payload. A rejected selection skips the rung; two consecutive
 * transport failures end detection with the adapter reported unresponsive.
 */
class ProtocolLadder(
    private val firstRungTimeoutMs: Long = 15_000,
    private val rungTimeoutMs: Long = 8_000,
) {
    companion object {
        const val MAX_CONSECUTIVE_TIMEOUTS = 2

        private val VALID_PROTOCOL_NUMBERS = ('1'..'9').toSet() + setOf('A', 'B', 'C')

        val DefaultRungs = listOf(
            "ATSP0",
            "ATSP6",
            "ATSP7", "ATSP8", "ATSP9", "ATSP3", "ATSP4", "ATSP5", "ATSP1", "ATSP2",
        )
    }

    fun establish(
        transport: ObdTransport,
        preferredProtocol: String? = null,
        onStep: (String) -> Unit = {},
    ): HandshakeResult {
        // The preferred protocol is tried first, and distinct() drops its later duplicate, e.g.
        // "ATSP6" gives ATSP6, ATSP0, ATSP7, ATSP8 and so on.
        val rungs = (listOfNotNull(preferredProtocol) + DefaultRungs).distinct()
        val rejected = mutableListOf<String>()
        var sawUnableToConnect = false
        // Counts exceptions from either transact call, across rungs; an error prompt on selection
        // neither raises nor resets it.
        var consecutiveBudgetExpirations = 0
        // The longer timeout applies until the first 0100 probe has completed or failed.
        var firstProbe = true
        rungs.forEach { protocol ->
            onStep(protocol)
            try {
                val selected = transport.transact(protocol, 2_000)
                // A rejected selection skips the rung without sending 0100 and without changing
                // firstProbe or the failure counter.
                if (ElmFrameParser.isErrorPrompt(selected)) {
                    rejected += "$protocol: rejected"
                    return@forEach
                }
            } catch (e: Exception) {
                // Cancellation is rethrown so the caller's cancellation is not recorded as a rung
                // failure.
                if (e is CancellationException) throw e
                rejected += "$protocol: ${e.message ?: e::class.simpleName}"
                // Protocol selection failed; no 0100 is sent for this rung.
                if (++consecutiveBudgetExpirations >= MAX_CONSECUTIVE_TIMEOUTS) {
                    return adapterUnresponsive(rejected)
                }
                return@forEach
            }
            onStep("0100")
            val response = try {
                // The first 0100 probe gets firstRungTimeoutMs (15 000 ms by default), and later
                // probes get rungTimeoutMs (8 000 ms).
                transport.transact(
                    "0100",
                    if (firstProbe) firstRungTimeoutMs else rungTimeoutMs,
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                rejected += "$protocol/0100: ${e.message ?: e::class.simpleName}"
                if (++consecutiveBudgetExpirations >= MAX_CONSECUTIVE_TIMEOUTS) {
                    return adapterUnresponsive(rejected)
                }
                // A probe that threw still counts as the first probe having happened, so later
                // rungs use the shorter timeout.
                firstProbe = false
                return@forEach
            }
            val payload = ElmFrameParser.mode01Payload(response, 0)
            // Replies whose payload is missing or shorter than four bytes fall through to the
            // rejection path below.
            if (payload != null && payload.size >= 4) {
                // Keeps frames that have a source address and a payload with adjacent bytes 0x41,
                // 0x00. It drops frames whose rung and address map to no protocol name, then
                // removes duplicates by protocol and response id.
                val responders = ElmFrameParser.structuralFrames(response)
                    .filter { it.sourceAddress != null && it.payload.windowed(2).any { pair -> pair == listOf(0x41, 0x00) } }
                    .mapNotNull { frame ->
                        val source = frame.sourceAddress ?: return@mapNotNull null
                        val protocolName = responderProtocol(protocol, source)
                            ?: return@mapNotNull null
                        // With no raw addressing text, the source address is used in lowercase
                        // hex, e.g. 0x7E8 becomes "7e8".
                        ResponderEvidence(protocolName, source, frame.rawAddressing ?: source.toString(16))
                    }.distinctBy { it.protocol to it.responseId }
                // ATSP0 is resolved through ATDPN so that the result names a concrete rung where
                // the adapter reports one.
                val established = if (protocol == "ATSP0") resolveAutoProtocol(transport) else protocol
                return HandshakeResult.Established(
                    established,
                    payload,
                    responders,
                    response,
                )
            }
            // UNABLE TO CONNECT on any rung turns the final failure into IGNITION_OFF_SUSPECTED
            // instead of NO_ECU_RESPONSE.
            if (response.contains("UNABLE TO CONNECT", ignoreCase = true)) {
                sawUnableToConnect = true
            }
            // The recorded reply is trimmed, has CR replaced by spaces and is cut to 40
            // characters.
            rejected += "$protocol/0100: ${response.trim().replace('\r', ' ').take(40)}"
            firstProbe = false
            // An actual reply shows the adapter is still answering, so the failure counter starts
            // over.
            consecutiveBudgetExpirations = 0
        }
        return HandshakeResult.Failed(
            if (sawUnableToConnect) HandshakeFailure.IGNITION_OFF_SUSPECTED
            else HandshakeFailure.NO_ECU_RESPONSE,
            "no protocol produced a Mode 01 response (${rejected.joinToString("; ")})",
        )
    }

    /**
     * Returns "ATSP0" when ATDPN throws or its reply does not yield a valid protocol number.
     */
    private fun resolveAutoProtocol(transport: ObdTransport): String {
        val selected = try {
            transport.transact("ATDPN", 2_000)
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            return "ATSP0"
        }
        return parseProtocolNumber(selected)?.let { "ATSP$it" } ?: "ATSP0"
    }

    /**
     * Takes the last alphanumeric token between CR, LF, '>' or space. A one-character token is the
     * number itself, and a two-character token starting with 'A' gives its second character, e.g.
     * "A6" gives '6'. The result must be 1 to 9 or A to C.
     */
    private fun parseProtocolNumber(raw: String): Char? {
        val candidate = raw.uppercase()
            .split('\r', '\n', '>', ' ')
            .map { it.trim() }
            .lastOrNull { token ->
                token.isNotEmpty() && token.all { it.isLetterOrDigit() }
            } ?: return null
        val number = when {
            candidate.length == 1 -> candidate[0]
            candidate.length == 2 && candidate[0] == 'A' -> candidate[1]
            else -> return null
        }
        return number.takeIf { it in VALID_PROTOCOL_NUMBERS }
    }

    /**
     * The message lists every attempt recorded so far, separated by semicolons.
     */
    private fun adapterUnresponsive(attempts: List<String>): HandshakeResult.Failed =
        HandshakeResult.Failed(
            HandshakeFailure.ADAPTER_UNRESPONSIVE,
            "adapter stopped answering during protocol detection (${attempts.joinToString("; ")})",
        )

    /** The responder protocol accepted for a requested ATSP rung and responder address. */
    private fun responderProtocol(rung: String, responseId: UInt): String? = when (rung) {
        "ATSP6", "ATSP8" -> "iso15765-4-can-11bit-obd"
        "ATSP7", "ATSP9" -> "iso15765-4-can-29bit-obd"
        "ATSP0" -> when (responseId) {
            in 0x7E8u..0x7EFu -> "iso15765-4-can-11bit-obd"
            else -> null
        }
        else -> null
    }
}
