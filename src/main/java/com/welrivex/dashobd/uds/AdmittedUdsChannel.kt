/*
 * Declares suspending UDS exchanges that take flow-control text, a read timeout and an admission
 * context, and return the response as a String.
 */
package com.welrivex.dashobd.uds

/**
 * UDS channel whose requests are issued under a [AdmittedUdsRequestContext].
 */
internal interface AdmittedUdsChannel {
    suspend fun requestWithFlowControlAdmitted(
        payload: String,
        flowControl: String,
        readTimeoutMs: Long,
        context: AdmittedUdsRequestContext,
        maxFlowControlWait: Int,
    ): String

    /**
     * Unlike the method above, this takes no payload and no flow-control wait limit.
     */
    suspend fun awaitResponseWithFlowControlAdmitted(
        flowControl: String,
        readTimeoutMs: Long,
        context: AdmittedUdsRequestContext,
    ): String
}
