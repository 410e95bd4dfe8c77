package zenvolor.diagnostic

import zenvolor.domain.AdapterConnectionType
import zenvolor.domain.ConfidenceLevel

/**
 * Summary of an adapter detection.
 * Contains adapter identity, capabilities, average latency,
 * and a confidence level for the overall assessment.
 */
data class AdapterDetectionResult(
    val displayName: String?,
    val connectionType: AdapterConnectionType,
    val reportedFirmware: String?,
    val supportsHeaders: Boolean = false,
    val supportsCan: Boolean = false,
    val supportsKLine: Boolean = false,
    val supportsCanFlowControl: Boolean = false,
    val supportsPhysicalAddressing: Boolean = false,
    val averageLatencyMs: Long? = null,
    val confidence: ConfidenceLevel = ConfidenceLevel.UNKNOWN,
    val isSuccessful: Boolean = false,
    val errorMessage: String? = null
)
