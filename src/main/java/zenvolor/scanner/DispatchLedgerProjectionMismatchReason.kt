/*
 * Enumerates three mismatch reasons for a dispatch ledger projection.
 */
package zenvolor.scanner

enum class DispatchLedgerProjectionMismatchReason {
    MISSING_RAW_MIRROR,
    EXTRA_RAW_RECORD,
    FIELD_MISMATCH
}
