/*
 * Holds where an OEM diagnostic result came from: provider, data package, transport, route,
 * optional raw evidence and verification level.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderId
import kotlinx.serialization.Serializable

/**
 * A custom serializer handles serialization instead of one generated from these fields.
 */
@Serializable(with = OemResultProvenanceSerializer::class)
data class OemResultProvenance(
    val providerId: DiagnosticProviderId,
    val dataPackageId: String,
    val transportType: String,
    val routeId: String,
    val rawOperationEvidence: RawOperationEvidence? = null,
    val verificationLevel: DiagnosticProviderConfidence,
)
