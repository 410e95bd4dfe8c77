package com.welrivex.dashobd.layers

import com.welrivex.dashobd.servicefunctions.CoverageStatus

/** Registry policy keyed by a typed provider operation id, never a raw string. */
data class RegisteredMutationPolicy(
    val operationId: DiagnosticProviderOperationId,
    val requiredCoverage: CoverageStatus,
    /**
     * True only for a standardized generic operation. OFFLINE_TESTED coverage alone
     * does not make an operation executable without it.
     */
    val isStandardizedGenericOperation: Boolean = false,
) {
    /**
     * The when has no else branch, so a new CoverageStatus value will not compile here until its
     * executability is decided.
     */
    val isExecutable: Boolean
        get() = when (requiredCoverage) {
            CoverageStatus.VERIFIED_ON_VEHICLE,
            CoverageStatus.VERIFIED_FROM_OWNED_TRACE -> true
            CoverageStatus.OFFLINE_TESTED -> isStandardizedGenericOperation
            // Unverified or unspecified coverage is never executable, even for a standardized
            // generic operation.
            CoverageStatus.EXPERIMENTAL,
            CoverageStatus.PLACEHOLDER,
            CoverageStatus.UNSPECIFIED -> false
        }
}
