/*
 * Records a dispatch of an operation to a raw address; every field may be null.
 */
package com.welrivex.dashobd.layers

data class RawPhysicalDispatchEvidence(
    val dispatchId: String?,
    val physicalGeneration: Long?,
    val rawAddress: RawModuleAddress?,
    val operationId: String?,
    val providerId: String?
)
