package com.welrivex.dashobd.layers.external

import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import kotlinx.serialization.Serializable

/**
 * A bounded externally supplied live-data read value.
 *
 * The value must be finite and the unit must be non-blank and bounded in
 * length; the operation id is the declaring provider's
 * `DiagnosticProviderOperationId`.
 */
@Serializable
data class ExternalLiveReadResult(
    val operationId: DiagnosticProviderOperationId,
    val rawValue: Double,
    val unit: String,
) {
    /**
     * Both checks run on every construction, so an instance cannot hold NaN, an infinity or a
     * blank unit.
     */
    init {
        require(rawValue.isFinite()) {
            "Live read value must be finite, was $rawValue."
        }
        require(unit.isNotBlank()) {
            "Live read unit must not be blank."
        }
        // Length counts UTF-16 chars; exactly 128 is accepted.
        require(unit.length <= 128) {
            "Live read unit exceeds maximum length."
        }
    }
}
