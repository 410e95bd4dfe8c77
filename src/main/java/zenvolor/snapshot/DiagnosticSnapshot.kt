/*
 * Holds a point-in-time diagnostic record: vehicle and adapter identity, the detected protocol,
 * active, pending and permanent trouble codes, MIL state and live signal values kept as strings.
 */
package zenvolor.snapshot

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.NormalizedSignal
import zenvolor.domain.VehicleCategory

/**
 * Only id, timestamp and app version are required; every other field defaults to an unknown, empty
 * or false value.
 */
data class DiagnosticSnapshot(
    val snapshotId: String,
    val timestampMs: Long,
    val appVersion: String,
    val vehicleCategory: VehicleCategory = VehicleCategory.UNKNOWN,
    val vehicleDisplayName: String = "",
    val detectedProtocol: DiagnosticProtocolFamily = DiagnosticProtocolFamily.UNKNOWN,
    val adapterDisplayName: String = "",
    val activeDtcs: List<String> = emptyList(),
    val pendingDtcs: List<String> = emptyList(),
    val permanentDtcs: List<String> = emptyList(),
    val milOn: Boolean = false,
    val liveSignalValues: Map<NormalizedSignal, String> = emptyMap(),
    val isVehicleMoving: Boolean = false,
    val adapterConnectionType: String = "",
)
