/*
 * Holds the outcome of one capability scan as an immutable value: vehicle, connector and protocol
 * identification, signals split into supported and unsupported lists, module records, adapter
 * quality, confidence and errors.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.DiagnosticConnectorType
import zenvolor.domain.VehicleCategory

/**
 * Every property has a default, so the no-argument constructor gives UNKNOWN enums, empty lists, a
 * zero timestamp and schema version 1.
 */
data class CapabilityScanResult(
    val vehicleCategory: VehicleCategory = VehicleCategory.UNKNOWN,
    val connectorType: DiagnosticConnectorType = DiagnosticConnectorType.UNKNOWN,
    val protocolFamily: DiagnosticProtocolFamily = DiagnosticProtocolFamily.UNKNOWN,
    val supportedSignals: List<SignalCapability> = emptyList(),
    val unsupportedSignals: List<SignalCapability> = emptyList(),
    val advancedModuleSummary: List<AdvancedModuleScanRecord> = emptyList(),
    val adapterQuality: AdapterQualityResult = AdapterQualityResult(),
    val confidence: ConfidenceLevel = ConfidenceLevel.UNKNOWN,
    val errors: List<String> = emptyList(),
    val timestamp: Long = 0L,
    val schemaVersion: Int = 1,
)
