package com.welrivex.dashobd.uds

/** UDS response paired with the responder that emitted it. */
data class AttributedUdsResponse(
    val payload: ByteArray,
    val responder: String
)
