/*
 * Holds the stored form of OemResultProvenance, field for field, for
 * OemResultProvenanceSerializer.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.layers.DiagnosticProviderConfidence
import com.welrivex.dashobd.layers.DiagnosticProviderId
import kotlinx.serialization.Serializable

/**
 * A missing rawOperationEvidence decodes as null; all other fields are required.
 */
@Serializable
internal data class OemResultProvenanceWire(
    val providerId: DiagnosticProviderId,
    val dataPackageId: String,
    val transportType: String,
    val routeId: String,
    val rawOperationEvidence: RawOperationEvidence? = null,
    val verificationLevel: DiagnosticProviderConfidence,
)
