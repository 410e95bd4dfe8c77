/*
 * Carries a channel's response text or failure, both null by default, plus wire evidence.
 */
package com.welrivex.dashobd.uds

internal data class ChannelResponse(
    val response: String? = null,
    val failure: Throwable? = null,
    val evidence: UdsWireEvidence = UdsWireEvidence()
)
