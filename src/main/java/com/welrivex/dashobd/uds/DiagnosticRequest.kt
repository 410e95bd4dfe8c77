/*
 * Maps a fixed set of operation ids to canonical hex payloads and checks whether a payload, given
 * as text or bytes, matches one. Unknown ids give null from forOperation, so only listed requests
 * can be built.
 */
package com.welrivex.dashobd.uds

/**
 * Wire-level request bound to a known operation id; callers obtain one from [forOperation].
 */
internal class DiagnosticRequest private constructor(private val canonicalPayload: String) {
    /**
     * Text that cannot be parsed canonicalizes to null, which never equals the stored payload, so
     * the result is false; " 19 02 ff " matches "19 02 FF".
     */
    fun matches(payload: String): Boolean = canonicalize(payload) == canonicalPayload

    fun matches(payload: ByteArray): Boolean = payload.toCanonicalSpacedHex() == canonicalPayload

    companion object {
        private val knownRequests = mapOf(
            "sae-j1979.mode03.read-stored-dtc" to "03",
            "sae-j1979.mode07.read-pending-dtc" to "07",
            "sae-j1979.mode0a.read-permanent-dtc" to "0A",
            "uds.19.read-dtc-information" to "19 02 FF",
            "ford.10.start-diagnostic-session" to "10 03",
        )

        fun forOperation(operationId: String): DiagnosticRequest? =
            knownRequests[operationId]?.let(::DiagnosticRequest)

        // Normalizes whitespace-separated hex bytes to upper-case, single-spaced form.
        private fun canonicalize(payload: String): String? {
            val bytes = payload.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // Input like "3" or "0x03" fails the two-hex-digit check, so null is returned.
            if (bytes.isEmpty() || bytes.any { !it.matches(Regex("[0-9A-Fa-f]{2}")) }) return null
            return bytes.joinToString(" ") { it.uppercase() }
        }
    }
}
