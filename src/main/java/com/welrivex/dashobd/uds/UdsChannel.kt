/*
 * Sends UDS requests as strings and returns the raw response text, either as a plain command or
 * paired with a flow-control string. Overloads that take an addressing context or a flow-control
 * wait limit drop those arguments by default and call the narrower overload, so an implementation
 * need override only the base methods.
 */
package com.welrivex.dashobd.uds

interface UdsChannel {
    suspend fun command(
        command: String,
        timeoutMs: Long = DEFAULT_TIMEOUT_MS
    ): String

    suspend fun requestWithFlowControl(
        request: String,
        flowControl: String = FLOW_CONTROL_DEFAULT,
        readTimeoutMs: Long = READ_DTC_TIMEOUT_MS
    ): String

    /**
     * The default throws, so any continuation read, including the addressing overload, fails
     * unless the implementation overrides this.
     */
    suspend fun awaitResponseWithFlowControl(
        flowControl: String = FLOW_CONTROL_DEFAULT,
        readTimeoutMs: Long = READ_DTC_TIMEOUT_MS
    ): String {
        throw UnsupportedOperationException("UDS continuation reads are not supported by this channel")
    }

    suspend fun requestWithFlowControl(
        request: String,
        flowControl: String = FLOW_CONTROL_DEFAULT,
        readTimeoutMs: Long = READ_DTC_TIMEOUT_MS,
        addressing: UdsAddressingContext
    ): String = requestWithFlowControl(request, flowControl, readTimeoutMs)

    suspend fun awaitResponseWithFlowControl(
        flowControl: String = FLOW_CONTROL_DEFAULT,
        readTimeoutMs: Long = READ_DTC_TIMEOUT_MS,
        addressing: UdsAddressingContext
    ): String = awaitResponseWithFlowControl(flowControl, readTimeoutMs)

    suspend fun requestWithFlowControl(
        request: String,
        flowControl: String = FLOW_CONTROL_DEFAULT,
        readTimeoutMs: Long = READ_DTC_TIMEOUT_MS,
        addressing: UdsAddressingContext,
        maxFlowControlWait: Int
    ): String = requestWithFlowControl(request, flowControl, readTimeoutMs, addressing)

    /**
     * Both hooks do nothing by default, so implementations without per-request setup can ignore
     * them.
     */
    suspend fun beginLogicalRequest(
        request: String,
        addressing: UdsAddressingContext
    ) = Unit

    fun endLogicalRequest() = Unit

    companion object {
        const val FLOW_CONTROL_DEFAULT: String = "30 00 00"
        const val READ_DTC_TIMEOUT_MS: Long = 1_800L
        const val DEFAULT_TIMEOUT_MS = 500L
    }
}
