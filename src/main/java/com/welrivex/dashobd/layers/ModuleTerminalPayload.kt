/*
 * Carries one terminal result keyed by evidence id; the identity fields are nullable, while the
 * DTC list is never null.
 */
package com.welrivex.dashobd.layers

data class ModuleTerminalPayload(
    val evidenceId: String,
    val outcome: ModuleTerminalEvidenceKind,
    val reasonCode: String?,
    val variant: String?,
    val software: String?,
    val identitySource: String?,
    val dtcs: List<RawModuleDtcEvidence>,
)
