/*
 * Pairs a fault identity and normalized state with the raw status string kept alongside.
 */
package com.welrivex.dashobd.layers

data class NormalizedFaultObservation(
    val identity: FaultIdentity,
    val state: FaultState,
    val rawStatus: String,
)
