/*
 * Classes a module operation as either read-only or mutating.
 */
package com.welrivex.dashobd.layers

enum class ModuleOperationSafety {
    READ_ONLY,
    MUTATING,
}
