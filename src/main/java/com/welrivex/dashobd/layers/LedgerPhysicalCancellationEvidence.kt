/*
 * Plain holder for PhysicalCancellationEvidence that records the admission key, dispatch id,
 * provider and module execution a cancellation concerns.
 */
package com.welrivex.dashobd.layers

internal class LedgerPhysicalCancellationEvidence(
    override val admissionKey: PhysicalDispatchAdmissionKey,
    override val dispatchId: String,
    override val providerId: DiagnosticProviderId,
    override val execution: ModuleOperationExecution
) : PhysicalCancellationEvidence
