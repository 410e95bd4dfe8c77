/*
 * Pairs an operation id with its safety label, both nullable strings.
 */
package com.welrivex.dashobd.layers

data class RawManifestedModuleOperation(
    val operationId: String?,
    val safety: String?
)
