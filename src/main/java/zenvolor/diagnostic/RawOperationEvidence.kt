/*
 * Record of one diagnostic operation's outcome, with optional responder attribution that defaults
 * to null. It is encoded through RawOperationEvidenceSerializer rather than a generated
 * serializer.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import kotlinx.serialization.Serializable

@Serializable(with = RawOperationEvidenceSerializer::class)
data class RawOperationEvidence(
    val operationId: String,
    val operationType: DiagnosticProviderCapability,
    val outcome: String,
    val responderAttribution: LayeredResponderAttribution? = null,
)
