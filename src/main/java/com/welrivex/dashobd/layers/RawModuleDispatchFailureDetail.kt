/*
 * Groups optional dispatch failure fields into one read-only value; every property is nullable,
 * and equality, hashing and copy() use all eleven fields.
 */
package com.welrivex.dashobd.layers

data class RawModuleDispatchFailureDetail(
    val failureType: String?,
    val admissionKey: RawPhysicalDispatchAdmissionKey?,
    val expectedGeneration: Long?,
    val observedGeneration: Long?,
    val boundPhysicalGeneration: Long?,
    val providerId: String?,
    val operationId: String?,
    val claimCount: Int?,
    val addressReason: String?,
    val terminalEvidenceId: String?,
    val terminalCombinationReason: String?,
)
