/*
 * Describes a service operation by its provider, whether it mutates, the vehicles it applies to,
 * the coverage its provider claims and an optional target module.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.servicefunctions.CoverageStatus

/**
 * Identity, applicability, and claimed coverage are separate values.
 */
data class ServiceDescriptor(
    val operationId: DiagnosticProviderOperationId,
    val providerId: DiagnosticProviderId,
    val declaredMutating: Boolean,
    val applicability: SupportedVehicleScope,
    val providerClaimedVerification: CoverageStatus,
    val targetModuleId: String? = null,
)

internal const val MAX_OPERATION_ID_LENGTH = 128
