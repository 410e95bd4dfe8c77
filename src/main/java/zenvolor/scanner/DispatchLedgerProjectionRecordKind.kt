/*
 * Enumerates the three record kinds of a dispatch ledger projection.
 */
package zenvolor.scanner

enum class DispatchLedgerProjectionRecordKind {
    DISPATCH,
    TERMINAL,
    FAILURE
}
