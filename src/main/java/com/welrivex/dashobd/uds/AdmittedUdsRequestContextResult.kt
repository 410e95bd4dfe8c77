/*
 * Sealed result that is either Valid, holding an AdmittedUdsRequestContext, or Rejected, holding
 * an AdmittedUdsContextFailure, so a `when` over it must handle both.
 */
package com.welrivex.dashobd.uds

sealed interface AdmittedUdsRequestContextResult {
    data class Valid(
        val context: AdmittedUdsRequestContext,
    ) : AdmittedUdsRequestContextResult

    data class Rejected(
        val failure: AdmittedUdsContextFailure,
    ) : AdmittedUdsRequestContextResult
}
