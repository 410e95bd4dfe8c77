/*
 * The result of validating a module address is either the validated address or the reason it was
 * rejected.
 */
package com.welrivex.dashobd.layers

sealed interface ModuleAddressValidationResult {
    data class Valid(val value: ValidatedModuleAddress) : ModuleAddressValidationResult
    data class Invalid(val reason: InvalidAddressReason) : ModuleAddressValidationResult
}
