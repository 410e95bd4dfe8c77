/*
 * Outcome of building a production address: either the validated address or why it was rejected.
 */
package com.welrivex.dashobd.layers

sealed interface ProductionModuleAddressResult {
    data class Valid(val value: ValidatedModuleAddress) : ProductionModuleAddressResult
    data class Invalid(val reason: InvalidAddressReason) : ProductionModuleAddressResult
}
