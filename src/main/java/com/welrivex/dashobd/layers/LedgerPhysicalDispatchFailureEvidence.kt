/*
 * Records a ledger-recordable dispatch failure with its evidence id and physical generation, where
 * dispatchId may be null.
 */
package com.welrivex.dashobd.layers

internal class LedgerPhysicalDispatchFailureEvidence(
    override val evidenceId: String,
    override val physicalGeneration: Long,
    override val dispatchId: String?,
    override val failure: ModuleDispatchFailure.LedgerRecordable,
) : PhysicalDispatchFailureEvidence
