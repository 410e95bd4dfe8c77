/*
 * Read-only view of what a physical cancellation carries; the admission key and dispatch id may be
 * absent.
 */
package com.welrivex.dashobd.layers

interface PhysicalCancellationEvidence {
    val providerId: DiagnosticProviderId
    val execution: ModuleOperationExecution
    val admissionKey: PhysicalDispatchAdmissionKey?
    val dispatchId: String?
}
