/*
 * Records why an operation at a raw address was not dispatched; every field may be null.
 */
package com.welrivex.dashobd.layers

data class RawNonDispatchDecisionEvidence(
    val evidenceId: String?,
    val physicalGeneration: Long?,
    val rawAddress: RawModuleAddress?,
    val operationId: String?,
    val providerId: String?,
    val reason: String?
)
