/*
 * Pairs one fault identity with its observed states, a primary state and its provenance.
 */
package com.welrivex.dashobd.layers

data class MergedFault(
    val identity: FaultIdentity,
    val observedStates: Set<FaultState>,
    val primaryState: FaultState,
    val provenance: List<ObservationProvenance>,
)
