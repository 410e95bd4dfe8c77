/*
 * Two-valued marker recording whether a module is installed in an inventory.
 */
package com.welrivex.dashobd.layers

enum class ModuleInventoryPresence {
    INSTALLED,
    NOT_INSTALLED,
}
