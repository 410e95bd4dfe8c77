/*
 * Represents a provider operation's result as either a Success holding a value or a Failure.
 * Because Failure is typed with Nothing and T is covariant, any failure object fits every
 * ProviderOperationOutcome<T>.
 */
package com.welrivex.dashobd.layers

/** Common terminal-shaped result contract for provider operations. */
sealed interface ProviderOperationOutcome<out T> {
    data class Success<T>(val value: T) : ProviderOperationOutcome<T>

    sealed interface Failure : ProviderOperationOutcome<Nothing>

    /**
     * Each failure in this group is a stateless singleton.
     */
    sealed interface PreDispatch : Failure {
        data object ProviderAbsent : PreDispatch
        data object ProviderUnavailable : PreDispatch
        data object TransportUnavailable : PreDispatch
        data object OperationUnsupported : PreDispatch
        data object VehicleUnsupported : PreDispatch
        data object DataUnavailable : PreDispatch
    }

    /**
     * ProviderCrashed is the only failure that carries data.
     */
    sealed interface Ambiguous : Failure {
        data object Timeout : Ambiguous
        data object EcuSilent : Ambiguous
        data object ProviderUnhealthy : Ambiguous
        data class ProviderCrashed(val detail: String) : Ambiguous
    }
}
