package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

/**
 * Unless overridden, only module discovery is requested, time comes from DefaultMonotonicClock,
 * both ownership-evidence callbacks do nothing, and boundPhysicalDispatchRequests is null.
 */
class DiagnosticLayerExecutor(
    private val layers: Map<DiagnosticLayerId, DiagnosticLayer>,
    private val routeController: DiagnosticRouteController,
    private val currentSessionGeneration: Long,
    private val requestedOperations: Set<DiagnosticProviderCapability> =
        setOf(DiagnosticProviderCapability.MODULE_DISCOVERY),
    private val monotonicNowMs: () -> Long = DefaultMonotonicClock::nowMs,
    private val ownershipEvidenceAtPlan: OwnershipEvidenceSnapshot,
    private val currentOwnershipEvidence: () -> OwnershipEvidenceSnapshot,
    private val onOwnershipEvidenceRejected: () -> Unit = {},
    private val onOwnershipEvidenceAuthorization: (PhysicalWriteAuthorization) -> Unit = {},
    private val boundPhysicalDispatchRequests: BoundPhysicalDispatchRequests? = null
)
