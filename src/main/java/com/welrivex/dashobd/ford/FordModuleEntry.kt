/*
 * Describes one module as serializable data: its network, request and response addresses and DTC
 * read settings, mostly held as strings.
 */
package com.welrivex.dashobd.ford

import kotlinx.serialization.Serializable

/**
 * Decoding requires only id, name, network and both addresses; every other field falls back to its
 * default.
 */
@Serializable
data class FordModuleEntry(
    val id: String,
    val name: String,
    val network: String,
    val requestAddress: String,
    val responseAddress: String,
    val session: String? = null,
    val dtcSubfunction: String = "02",
    val statusMask: String = "FF",
    val readOnly: Boolean = true,
    val provenance: String = "unknown",
    val confidence: String? = null,
    val platforms: List<String> = emptyList(),
)
