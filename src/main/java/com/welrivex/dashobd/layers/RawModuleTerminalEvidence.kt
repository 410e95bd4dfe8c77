/*
 * Bundles fourteen nullable fields, including a RawModuleAddress and a list of
 * RawModuleDtcEvidence, into one read-only value.
 */
package com.welrivex.dashobd.layers

/**
 * Equality compares the dtcs lists element by element, in order.
 */
data class RawModuleTerminalEvidence(
    val evidenceId: String?, val dispatchId: String?, val physicalGeneration: Long?,
    val rawAddress: RawModuleAddress?, val operationId: String?, val providerId: String?,
    val execution: String?, val semanticOutcome: String?, val outcome: String?,
    val reasonCode: String?, val variant: String?, val software: String?,
    val identitySource: String?, val dtcs: List<RawModuleDtcEvidence>?)
