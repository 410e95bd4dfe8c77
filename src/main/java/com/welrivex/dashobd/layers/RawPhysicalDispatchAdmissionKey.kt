/*
 * Key compared by value on generation, address and operation; each may be null.
 */
package com.welrivex.dashobd.layers

data class RawPhysicalDispatchAdmissionKey(val physicalGeneration: Long?, val rawAddress: RawModuleAddress?, val operationId: String?)
