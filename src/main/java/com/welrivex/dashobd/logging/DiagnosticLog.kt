package com.welrivex.dashobd.logging

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.diagnostics.DiagnosticResponse
import com.welrivex.dashobd.vehicle.VehicleProfile
import kotlinx.datetime.Clock

/**
 * Accumulating diagnostic log for one service session.
 *
 * Records every [DiagnosticResponse] appended via [record] or [recordRaw].
 * Access is not synchronised — callers are responsible for synchronisation
 * if multi-threaded access is required.
 */
class DiagnosticLog(
    val sessionId: String,
    val startTimeMs: Long,
    val appVersion: String,
    val adapterProfile: AdapterCapabilityProfile?,
    val vehicleProfile: VehicleProfile?,
    val vin: String? = null,
) {
    private val _entries = mutableListOf<DiagnosticLogEntry>()

    val entries: List<DiagnosticLogEntry>
        get() = _entries.toList()

    /** Records a [DiagnosticResponse]. */
    fun record(response: DiagnosticResponse) {
        when (response) {
            is DiagnosticResponse.Success ->
                recordRaw(response.command.raw, response.rawResponse, response.durationMs, success = true)
            is DiagnosticResponse.Failure ->
                recordRaw(response.command.raw, response.error.toString(), response.durationMs, success = false)
        }
    }

    /** Records a raw entry from any source. */
    fun recordRaw(
        command: String,
        rawResponse: String,
        durationMs: Long,
        success: Boolean,
    ) {
        _entries.add(
            DiagnosticLogEntry(
                timestampMs = Clock.System.now().toEpochMilliseconds(),
                command = command,
                response = rawResponse,
                durationMs = durationMs,
                success = success,
            ),
        )
    }

    val durationMs: Long
        get() = Clock.System.now().toEpochMilliseconds() - startTimeMs

    val entryCount: Int
        get() = _entries.size

    val errorCount: Int
        get() = _entries.count { !it.success }
}
