/*
 * Chooses how the live read loop polls from a raw AT SP protocol reply. The reply is reduced to an
 * "ATSPn" token, and protocols 6 to 9 give batched CAN polling. Anything else, including null or
 * unrecognized text, falls back to one PID per request. Only 1 to 5 count as confirmed non-CAN.
 */
package zenvolor.bt

import java.util.Locale

object LivePollingPolicyResolver {
    private val CanProtocols = setOf("ATSP6", "ATSP7", "ATSP8", "ATSP9")
    private val NonCanProtocols = setOf("ATSP1", "ATSP2", "ATSP3", "ATSP4", "ATSP5")

    /**
     * Normalizes common AT SP response/prompt forms such as:
     *  - "ATSP6"
     *  - "AT SP 7" (last token "7")
     *  - "6"
     *  - "A6"
     * Anything else yields null.
     */
    fun normalizeProtocolCommand(raw: String?): String? {
        return raw
            ?.trim()
            ?.uppercase(Locale.US)
            ?.split('\r', '\n', '>', ' ')
            ?.lastOrNull { it.isNotBlank() }
            ?.let { token ->
                when {
                    token.startsWith("ATSP") && token.length == 5 -> token
                    // Example: "at sp 7" is uppercased and split on spaces, and its last token "7"
                    // becomes "ATSP7".
                    token.length == 1 && token[0] in '0'..'9' -> "ATSP${token[0]}"
                    token.length == 2 && token[0] == 'A' && token[1] in '0'..'9' -> "ATSP${token[1]}"
                    else -> null
                }
            }
    }

    fun policyFor(raw: String?): LivePollingPolicy =
        when (normalizeProtocolCommand(raw)) {
            in CanProtocols -> LivePollingPolicy.CanBatched
            else -> LivePollingPolicy.SinglePid
        }

    fun isConfirmedNonCan(raw: String?): Boolean = normalizeProtocolCommand(raw) in NonCanProtocols
}
