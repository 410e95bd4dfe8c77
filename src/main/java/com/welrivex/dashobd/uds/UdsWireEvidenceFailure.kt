package com.welrivex.dashobd.uds

/** Optional capability for transport failures carrying local wire-operation evidence. */
interface UdsWireEvidenceFailure {
    /**
     * Counts are never negative, as UdsWireEvidence's constructor enforces.
     */
    val wireEvidence: UdsWireEvidence
}
