package com.welrivex.dashobd.obd

/** Mode 02 freeze frame snapshot for a single PID. */
data class FreezeFrameEntry(
    val pid: String,
    val rawValue: Int,
    val displayName: String,
    val formattedValue: String
)
