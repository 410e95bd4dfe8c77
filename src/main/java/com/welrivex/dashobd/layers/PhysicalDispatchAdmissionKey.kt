/*
 * Value-equal key of physical generation, validated module address and provider operation id.
 */
package com.welrivex.dashobd.layers

data class PhysicalDispatchAdmissionKey(
    val physicalGeneration: Long,
    val address: ValidatedModuleAddress,
    val operationId: DiagnosticProviderOperationId
)
