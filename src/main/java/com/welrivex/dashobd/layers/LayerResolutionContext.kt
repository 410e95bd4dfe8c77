/*
 * Responder evidence paired with the current session generation, used when resolving layers.
 */
package com.welrivex.dashobd.layers

data class LayerResolutionContext(
    val responderEvidence: List<ResponderEvidence>,
    val currentSessionGeneration: Long
)
