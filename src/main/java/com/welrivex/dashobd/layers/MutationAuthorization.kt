/*
 * Result of a mutation check: the Authorized singleton, or Denied carrying a reason.
 */
package com.welrivex.dashobd.layers

sealed interface MutationAuthorization {
    data object Authorized : MutationAuthorization

    data class Denied(
        val reason: MutationDenialReason,
    ) : MutationAuthorization
}
