package com.welrivex.dashobd.logging

/**
 * Exportable diagnostic report.
 *
 * Contains a session summary: adapter + vehicle identity, DTC state
 * before/after, operation taken, and raw log entry and error counts.
 */
data class DiagnosticReport(
    val reportId: String,
    val generatedAtMs: Long,
    val appVersion: String,
    val adapterName: String?,
    val adapterQualityScore: Int?,
    val vin: String?,
    val vehicleProfileName: String?,
    val dtcsBefore: DtcSnapshot?,
    val dtcsAfter: DtcSnapshot?,
    val operationName: String,
    val operationSuccess: Boolean,
    val notes: List<String> = emptyList(),
    val rawLogEntryCount: Int = 0,
    val errorCount: Int = 0,
) {
    /** Codes that were present before but are gone after the operation. */
    val codesCleared: List<String>
        get() {
            // Without both snapshots nothing can be compared, so the result is empty.
            val before = dtcsBefore ?: return emptyList()
            val after = dtcsAfter ?: return emptyList()
            // Confirmed and pending codes merge into one set. A code that moves from pending to
            // confirmed is neither cleared nor new.
            val beforeAll = (before.confirmedCodes + before.pendingCodes).toSet()
            val afterAll = (after.confirmedCodes + after.pendingCodes).toSet()
            // Set difference drops duplicates, and sorting keeps the report order stable.
            return (beforeAll - afterAll).sorted()
        }

    /** Codes present after that were not present before (i.e. newly detected). */
    val newCodesAfter: List<String>
        get() {
            val before = dtcsBefore ?: return emptyList()
            val after = dtcsAfter ?: return emptyList()
            val beforeAll = (before.confirmedCodes + before.pendingCodes).toSet()
            val afterAll = (after.confirmedCodes + after.pendingCodes).toSet()
            return (afterAll - beforeAll).sorted()
        }
}
