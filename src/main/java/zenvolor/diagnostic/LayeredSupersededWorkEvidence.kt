/*
 * Holds a serializable record tying an operation and its request and response identifiers to one
 * winning provider identifier.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import com.welrivex.dashobd.layers.DiagnosticProviderId
import kotlinx.serialization.Serializable

/**
 * Fields encode under their property names, so renaming one changes the serialized form.
 */
@Serializable
data class LayeredSupersededWorkEvidence(
    val operation: DiagnosticProviderCapability,
    val requestId: String,
    val responseId: String,
    val winningProviderId: DiagnosticProviderId,
)
