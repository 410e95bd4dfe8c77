/*
 * Closed set of three acknowledgement outcomes; being sealed, a when over it needs no else branch.
 */
package zenvolor.diagnostic

// ── Clear acknowledgement ─────────────────────

sealed interface ClearAck {
    data object Accepted : ClearAck
    data class Rejected(val detail: String) : ClearAck
    data class Uncertain(val detail: String) : ClearAck
}
