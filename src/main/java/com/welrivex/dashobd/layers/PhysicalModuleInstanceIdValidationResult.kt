package com.welrivex.dashobd.layers

/**
 * Result of validating a physical module instance id: either the valid id or the
 * InvalidAddressReason for rejecting it.
 */
sealed interface PhysicalModuleInstanceIdValidationResult {
    data class Valid(val value: PhysicalModuleInstanceId) : PhysicalModuleInstanceIdValidationResult
    data class Invalid(val reason: InvalidAddressReason) : PhysicalModuleInstanceIdValidationResult
}
