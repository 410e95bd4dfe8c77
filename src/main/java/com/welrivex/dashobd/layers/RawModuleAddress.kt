/*
 * Holds a namespace plus request and response-or-target addresses, all nullable strings.
 */
package com.welrivex.dashobd.layers

data class RawModuleAddress(
    val namespace: String?,
    val requestAddress: String?,
    val responseOrTargetAddress: String?
)
