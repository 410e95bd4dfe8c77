/*
 * Names the meaning drawn from a module response, with NONE when no outcome applies.
 */
package com.welrivex.dashobd.layers

enum class ModuleSemanticOutcome {
    NONE,
    IDENTITY_VALID,
    VALID_EMPTY_DTC_SET,
    DTC_SET_VALID,
    SEMANTIC_NEGATIVE,
}
