package zenvolor.compatibility

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.DiagnosticConnectorType
import zenvolor.domain.VehicleCategory

/**
 * Builds a CompatibilityRecord from completed session data.
 * Correlates delivered adapter behavior with the vehicle/connector context.
 */
object CompatibilityRecordBuilder {

    /**
     * @param vehicleCategory the vehicle category for this session
     * @param connectorType the connector type used
     * @param protocolFamily the protocol family used
     * @param adapterProfileId the stable identifier of the adapter profile
     * @param supportedSignalCount number of signals the adapter delivered in this session
     * @param unsupportedSignalCount number of signals that do not apply to this adapter/vehicle
     * @param isMotorcycleBeta true if this is a motorcycle beta session
     * @param confidence the traceable confidence level for these delivered signals
     */
    fun build(
        vehicleCategory: VehicleCategory,
        connectorType: DiagnosticConnectorType,
        protocolFamily: DiagnosticProtocolFamily,
        adapterProfileId: String,
        supportedSignalCount: Int,
        unsupportedSignalCount: Int,
        isMotorcycleBeta: Boolean,
        confidence: ConfidenceLevel,
    ): CompatibilityRecord {
        // The clock is read once so the ID's timestamp and recordedAt always match.
        val now = System.currentTimeMillis()
        // ID is "compat_<ms>_<first 8 chars of profile ID>". For example, now = 1234 and profile
        // "abcdef123456" give "compat_1234_abcdef12". A shorter profile ID is kept whole. Two
        // builds in the same millisecond for profiles sharing those 8 characters produce equal
        // IDs.
        return CompatibilityRecord(
            recordId = "compat_${now}_${adapterProfileId.take(8)}",
            vehicleCategory = vehicleCategory,
            connectorType = connectorType,
            protocolFamily = protocolFamily,
            adapterProfileId = adapterProfileId,
            supportedSignalCount = supportedSignalCount,
            unsupportedSignalCount = unsupportedSignalCount,
            isMotorcycleBeta = isMotorcycleBeta,
            confidence = confidence,
            recordedAt = now,
        )
    }
}
