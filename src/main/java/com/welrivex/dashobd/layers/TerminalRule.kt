/*
 * Pairs a terminal evidence kind with a set of reason codes, which may include null.
 */
package com.welrivex.dashobd.layers

internal class TerminalRule(
    val outcome: ModuleTerminalEvidenceKind,
    val reasonCodes: Set<String?>,
)
