/*
 * Pairs a module identity and display name with the module's normalized faults.
 */
package com.welrivex.dashobd.layers

data class NormalizedModuleObservation(
    val identity: ModuleIdentity,
    val displayName: String,
    val faults: List<NormalizedFaultObservation>,
)
