package zenvolor.diagnostic

import com.welrivex.dashobd.layers.DiagnosticTransportCapability

/**
 * 传输层证据。
 */
@kotlinx.serialization.Serializable
data class LayeredTransportEvidence(
    val transportType: String,
    val routeId: String,
    val link: String? = null,
    val network: String? = null,
    val framing: String? = null,
    val capabilities: List<DiagnosticTransportCapability> = emptyList(),
)
