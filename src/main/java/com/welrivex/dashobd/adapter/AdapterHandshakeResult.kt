package com.welrivex.dashobd.adapter

import com.welrivex.dashobd.protocol.DetectedProtocol

// ── Lightweight data holders ───────────────────────────────────────────────

data class AdapterHandshakeResult(
    val identity: String?,
    val echoDisabled: Boolean,
    val adapterResponsive: Boolean = false,
    val headersModeCapable: Boolean,
    val can11BitCapable: Boolean,
    val can29BitCapable: Boolean,
    val longFramesCapable: Boolean,
    val protocolSelected: String?,
    /** Typed detection result alongside the [protocolSelected] string. */
    val detectedProtocol: DetectedProtocol? = null,
    val initCommands: List<Pair<String, String>>,
    val durationMs: Long,
    val success: Boolean,
)
