package com.welrivex.dashobd.layers

/** Typed evidence identifying a responder within a session generation. */
data class ResponderEvidence(
    val protocol: String,
    val responseId: UInt,
    val rawAddressing: String,
    val sessionGeneration: Long = 0,
)
