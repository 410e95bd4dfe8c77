/*
 * Lists the four namespaces that a module address can belong to.
 */
package com.welrivex.dashobd.layers

enum class ModuleAddressNamespace {
    ISO_15765_PHYSICAL_11_BIT,
    ISO_15765_PHYSICAL_29_BIT,
    ISO_15765_EXTENDED_11_BIT,
    BMW_LOGICAL_8_BIT
}
