/*
 * Holds one advanced module category's scan result: state, protocol family, address, DTC count,
 * confidence and any restriction reason.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.AdvancedModuleCategory
import zenvolor.domain.AdvancedModuleScanState
import zenvolor.domain.ConfidenceLevel

/**
 * Only category and displayName are required; the defaults describe a NOT_SCANNED record with no
 * protocol, address or DTCs.
 */
data class AdvancedModuleScanRecord(
    val category: AdvancedModuleCategory,
    val displayName: String,
    val scanState: AdvancedModuleScanState = AdvancedModuleScanState.NOT_SCANNED,
    val protocolFamily: DiagnosticProtocolFamily? = null,
    val moduleAddress: String? = null,
    val dtcCount: Int = 0,
    val confidence: ConfidenceLevel = ConfidenceLevel.UNKNOWN,
    val restrictionReason: String? = null,
    val lastScannedAt: Long = 0L
)
