/*
 * A module address tied to a namespace, where the request address may be absent.
 */
package com.welrivex.dashobd.layers

sealed interface ValidatedModuleAddress {
    val namespace: ModuleAddressNamespace
    val canonicalRequestAddress: String?
    val canonicalResponseOrTargetAddress: String
}
