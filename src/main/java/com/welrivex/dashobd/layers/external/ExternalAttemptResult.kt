package com.welrivex.dashobd.layers.external

/**
 * Transport-owned result for one external engine request attempt.
 */
public sealed interface ExternalAttemptResult<out T> {
    public data class Delivered<T>(val response: ExternalEngineResponse<T>) : ExternalAttemptResult<T>
    /**
     * Typed with Nothing so a failure fits any ExternalAttemptResult<T> through the covariant
     * parameter.
     */
    public data class TransportFailed(val reason: ExternalTransportFailureReason) : ExternalAttemptResult<Nothing>
}
