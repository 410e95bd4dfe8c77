package com.welrivex.dashobd.logging

/** A single raw frame (sent command or received response). */
data class RawFrame(
    val timestampMs: Long,
    val direction:   FrameDirection,
    val raw:         String
)
