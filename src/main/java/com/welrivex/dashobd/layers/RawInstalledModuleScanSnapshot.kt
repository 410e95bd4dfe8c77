/*
 * Groups one installed-module scan's results: a nullable physical generation with non-null lists
 * of discoveries, dispatch, non-dispatch and terminal evidence, and dispatch failures.
 */
package com.welrivex.dashobd.layers

data class RawInstalledModuleScanSnapshot(
    val physicalGeneration: Long?,
    val discoveries: List<RawModuleDiscoveryObservation>,
    val physicalDispatchEvidence: List<RawPhysicalDispatchEvidence>,
    val nonDispatchEvidence: List<RawNonDispatchDecisionEvidence>,
    val terminalEvidence: List<RawModuleTerminalEvidence>,
    val dispatchFailures: List<RawDispatchLedgerFailure>
)
