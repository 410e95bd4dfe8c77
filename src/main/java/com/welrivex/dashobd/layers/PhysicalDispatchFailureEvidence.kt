/*
 * Fields for failure evidence; because dispatchId is nullable, a failure can be recorded without
 * any dispatch id.
 */
package com.welrivex.dashobd.layers

sealed interface PhysicalDispatchFailureEvidence {
    val dispatchId: String?
    val evidenceId: String
    val physicalGeneration: Long
    val failure: ModuleDispatchFailure.LedgerRecordable
}
