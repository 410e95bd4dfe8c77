/*
 * Brackets an ISO-TP request with begin and end calls; the frame-sequence hook does nothing unless
 * overridden.
 */
package com.welrivex.dashobd.connection

import com.welrivex.dashobd.uds.UdsAddressingContext

interface IsoTpLogicalRequestTransport {
    suspend fun beginIsoTpRequest(payload: ByteArray, addressing: UdsAddressingContext)

    fun beginIsoTpFrameSequence(payload: ByteArray, addressing: UdsAddressingContext) = Unit

    fun endIsoTpRequest()
}
