/*
 * Builds low-volume telemetry events from a module's scan state, and maps service categories to
 * numeric operation ids. moduleScan returns an empty list when TelemetryWire.uuid4 rejects the
 * module id or the protocol is not one of four ISO-TP names. Otherwise it emits one Module event
 * first, followed by DtcScan events. service and operationId hold no state.
 */
package zenvolor.telemetry

import com.welrivex.dashobd.diagnostics.ProbeCause
import com.welrivex.dashobd.servicefunctions.ServiceFunctionCategory
import zenvolor.ui.modules.ModuleUiState
import java.util.Locale

/**
 * Pure builders from UI/service objects to low-volume allowlisted events.
 *
 * Only allowlisted presence/count/state fields are copied into events; DTC codes are kept only when they
 * match the SAE format.
 */
object DiagnosticCollectors {
    /**
     * matches() needs the whole string to fit, and only uppercase letters pass. For example,
     * "P0420" is kept, but "p0420" and "P04201" are dropped.
     */
    private val SAE_DTC = Regex("[PBCU][0-3][0-9A-F]{3}")

    /** Converts a module scan outcome and its UI state into low-volume events. */
    fun moduleScan(row: ModuleUiState, moduleId: String): List<LowVolumeEvent> {
        if (!TelemetryWire.uuid4(moduleId)) return emptyList()
        // Only ISO-TP protocols are accepted; UDS variants map to 3, plain ISO-TP to 1.
        val protocolId = when (row.module.protocol.uppercase(Locale.ROOT)) {
            "UDS_ISO_TP_CAN_11BIT", "UDS_ISO_TP_CAN_29BIT" -> 3
            "ISO_TP_CAN_11BIT", "ISO_TP_CAN_29BIT" -> 1
            else -> return emptyList()
        }
        // A null verdict while scanning becomes "attempted". A null verdict on an idle row
        // produces no events at all.
        val scanState = when (row.verdict) {
            ProbeCause.OK -> "present"
            ProbeCause.VEHICLE -> "timeout"
            ProbeCause.ADAPTER -> "unsupported"
            ProbeCause.APP -> "error"
            null -> if (row.isScanning) "attempted" else return emptyList()
        }
        // Capability 2 is reported only for present modules that can read DTCs.
        val capabilities = if (scanState == "present" && row.module.supportsReadDtc) setOf(2) else emptySet()
        // Maps well-known module ids to a numeric module class; unknown ids stay unclassified.
        val moduleClass = when (row.module.id.uppercase(Locale.ROOT)) {
            "ECM", "PCM", "POWERTRAIN", "ENGINE" -> 1
            "TCM", "TRANSMISSION" -> 2
            "ABS", "BRAKE" -> 3
            "BCM", "BODY" -> 4
            "GATEWAY", "CGW" -> 5
            else -> null
        }
        val events = mutableListOf<LowVolumeEvent>(
            LowVolumeEvent.Module(moduleId, protocolId, 2, scanState, capabilities, moduleClass)
        )
        // An attempted scan ends with a single "started" stored event that has no code.
        if (scanState == "attempted") {
            events += LowVolumeEvent.DtcScan(moduleId, "stored", "started", "absent")
            return events
        }
        // The "error" state is reported as "failed".
        val terminalScanState = when (scanState) {
            "present" -> "complete"
            "timeout" -> "timeout"
            "unsupported" -> "unsupported"
            else -> "failed"
        }
        var recorded = false
        if (scanState == "present") {
            // Each kind is deduplicated separately. Stored ["P0420","P0420"] yields one event, but
            // a code that is both stored and pending yields two.
            listOf("stored" to row.dtcCodes, "pending" to row.pendingDtcCodes, "permanent" to row.permanentDtcCodes)
                .forEach { (kind, codes) ->
                    codes.distinct().forEach { code ->
                        if (SAE_DTC.matches(code)) {
                            recorded = true
                            events += LowVolumeEvent.DtcScan(moduleId, kind, terminalScanState, "present", code)
                        }
                    }
                }
        }
        // This fallback covers every non-present state and any present scan with no valid code.
        // For example, a timeout gives Module(timeout) plus DtcScan(stored, timeout, absent).
        if (!recorded) events += LowVolumeEvent.DtcScan(moduleId, "stored", terminalScanState, "absent")
        return events
    }

    /**
     * Arguments pass through unchecked; only the order changes, with moduleId placed first.
     */
    fun service(operationId: Int, moduleId: String, state: String, result: String, durationMs: Long): LowVolumeEvent.Service =
        LowVolumeEvent.Service(moduleId, operationId, state, result, durationMs)

    /**
     * Every category maps to a distinct id from 1 to 12.
     */
    fun operationId(category: ServiceFunctionCategory): Int = when (category) {
        ServiceFunctionCategory.CODE_CLEARING -> 1
        ServiceFunctionCategory.CODE_READ -> 2
        ServiceFunctionCategory.IDENTIFICATION -> 3
        ServiceFunctionCategory.ADAPTATION_RESET -> 4
        ServiceFunctionCategory.RELEARN -> 5
        ServiceFunctionCategory.MAINTENANCE_RESET -> 6
        ServiceFunctionCategory.CALIBRATION -> 7
        ServiceFunctionCategory.SERVICE_MODE -> 8
        ServiceFunctionCategory.EMISSIONS_SERVICE -> 9
        ServiceFunctionCategory.BATTERY_SERVICE -> 10
        ServiceFunctionCategory.TRANSMISSION_SERVICE -> 11
        ServiceFunctionCategory.BRAKE_SERVICE -> 12
    }
}
