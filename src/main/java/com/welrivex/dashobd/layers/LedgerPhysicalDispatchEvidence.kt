/*
 * Records one physical dispatch's admission key, dispatch id and provider id as
 * PhysicalDispatchEvidence.
 */
package com.welrivex.dashobd.layers

internal class LedgerPhysicalDispatchEvidence(
    override val admissionKey: PhysicalDispatchAdmissionKey,
    override val dispatchId: String,
    override val providerId: String,
) : PhysicalDispatchEvidence
