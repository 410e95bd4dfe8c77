/*
 * Models a dispatch result as a sealed, serializable type tree, so a when over it must cover every
 * case. Callers can branch on Success, then on a failure group, then on the specific reason.
 */
package com.welrivex.dashobd.layers.external

import kotlinx.serialization.Serializable

/**
 * External result envelope for dispatch attempts: a success value or a
 * failure, split into no-dispatch claims and unresolved dispatches.
 */
@Serializable
sealed interface ExternalOutcomeClaim<out T> {
    @Serializable
    data class Success<T>(val value: T) : ExternalOutcomeClaim<T>

    /**
     * Because T is covariant, a Failure typed with Nothing can stand in for an
     * ExternalOutcomeClaim of any T.
     */
    @Serializable
    sealed interface Failure : ExternalOutcomeClaim<Nothing>

    @Serializable
    sealed interface NoDispatchClaimed : Failure {
        @Serializable
        data object EngineIncompatible : NoDispatchClaimed

        @Serializable
        data object EngineAbsent : NoDispatchClaimed

        @Serializable
        data object EngineUnhealthy : NoDispatchClaimed

        @Serializable
        data object SessionUnknown : NoDispatchClaimed

        @Serializable
        data object VehicleUnresolved : NoDispatchClaimed

        @Serializable
        data object OperationUnsupported : NoDispatchClaimed
    }

    @Serializable
    sealed interface DispatchUnresolved : Failure {
        @Serializable
        data object EngineDisconnected : DispatchUnresolved

        /**
         * This is the only failure that carries data; the other failures are singleton objects.
         */
        @Serializable
        data class EngineCrashed(val detail: String) : DispatchUnresolved

        @Serializable
        data object EngineTimeout : DispatchUnresolved
    }
}
