package zenvolor.compatibility

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.DiagnosticConnectorType
import zenvolor.domain.VehicleCategory

/**
 * A single compatibility result record representing one bounded adapter-behavior session.
 * Records delivered adapter behavior in a specific session. Not a guarantee of vehicle compatibility.
 */
data class CompatibilityRecord(
    val recordId: String,
    val vehicleCategory: VehicleCategory,
    val connectorType: DiagnosticConnectorType,
    val protocolFamily: DiagnosticProtocolFamily,
    val adapterProfileId: String,
    val supportedSignalCount: Int,
    val unsupportedSignalCount: Int,
    val isMotorcycleBeta: Boolean,
    val confidence: ConfidenceLevel,
    val recordedAt: Long,
) {
    /** True if this record is older than [STALE_THRESHOLD_MS] relative to [nowMs]. */
    fun isStale(nowMs: Long = System.currentTimeMillis()): Boolean =
        nowMs - recordedAt > STALE_THRESHOLD_MS

    companion object {
        /**
         * 7 days in milliseconds: 7 × 24 × 3,600,000 = 604,800,000. Because isStale uses a strict
         * >, a record exactly this old still counts as fresh.
         */
        const val STALE_THRESHOLD_MS = 604_800_000L // 7 days
    }
}
