/*
 * Models three outcomes of terminalizing a physical dispatch: recorded evidence, an
 * already-terminal ledger with its unchanged snapshot, or a rejection carrying failure evidence.
 */
package com.welrivex.dashobd.layers

/**
 * Sealed, so a when over these three cases is exhaustive without an else branch.
 */
sealed interface PhysicalTerminalizeResult {
    data class Recorded(
        val evidence: PhysicalTerminalEvidence
    ) : PhysicalTerminalizeResult

    data class LedgerAlreadyTerminal(
        val state: DispatchLedgerState,
        val unchangedSnapshot: DispatchLedgerSnapshot
    ) : PhysicalTerminalizeResult

    data class Rejected(
        val evidence: PhysicalDispatchFailureEvidence
    ) : PhysicalTerminalizeResult
}
