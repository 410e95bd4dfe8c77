/*
 * Outcome of verifying a function pack: valid, or invalid with a reason.
 */
package com.welrivex.dashobd.servicefunctions

sealed class PackVerificationResult {
    data object Valid : PackVerificationResult()
    data class Invalid(val reason: String) : PackVerificationResult()
}
