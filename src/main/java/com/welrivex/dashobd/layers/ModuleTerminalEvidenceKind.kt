/*
 * Kinds of terminal evidence, covering identity and DTC results plus each failure category.
 */
package com.welrivex.dashobd.layers

enum class ModuleTerminalEvidenceKind {
    IDENTITY,
    DTC_SET,
    SEMANTIC_NEGATIVE,
    TIMEOUT,
    PARSE_FAILURE,
    DENIED,
    TRANSPORT_FAILURE,
}
