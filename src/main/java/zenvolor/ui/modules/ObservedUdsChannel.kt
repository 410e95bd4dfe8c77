/*
 * Wraps a UdsElm327Channel as both a UdsChannel and an AdmittedUdsChannel, forwarding every call
 * to it with its arguments unchanged. The two admitted calls also append each response they return
 * to a list keyed by the context's physical request key, and responsesFor reads those lists back.
 * The map is the only state. It is filled only after a delegate call returns, and nothing in the
 * class ever clears it.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionKey
import com.welrivex.dashobd.uds.AdmittedUdsChannel
import com.welrivex.dashobd.uds.AdmittedUdsRequestContext
import com.welrivex.dashobd.uds.UdsAddressingContext
import com.welrivex.dashobd.uds.UdsChannel

private class ObservedUdsChannel(
    private val delegate: UdsElm327Channel
) : UdsChannel, AdmittedUdsChannel {
    /**
     * Keys keep first-seen order. Each list holds responses in the order the admitted calls
     * returned them, repeated strings included.
     */
    private val responsesByKey = LinkedHashMap<PhysicalDispatchAdmissionKey, MutableList<String>>()

    override suspend fun beginLogicalRequest(request: String, addressing: UdsAddressingContext) {
        delegate.beginLogicalRequest(request, addressing)
    }

    override suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext,
        maxFlowControlWait: Int
    ): String = delegate.requestWithFlowControl(
        request,
        flowControl,
        readTimeoutMs,
        addressing,
        maxFlowControlWait
    )

    override suspend fun awaitResponseWithFlowControl(
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext
    ): String = delegate.awaitResponseWithFlowControl(flowControl, readTimeoutMs, addressing)

    override suspend fun requestWithFlowControlAdmitted(
        payload: String,
        flowControl: String,
        readTimeoutMs: Long,
        context: AdmittedUdsRequestContext,
        maxFlowControlWait: Int
    ): String {
        val response = delegate.requestWithFlowControlAdmitted(
            payload,
            flowControl,
            readTimeoutMs,
            context,
            maxFlowControlWait
        )
        // Recording comes after the delegate returns, so a call that throws stores nothing. For
        // example, two admitted calls for key A returning "X" then "Y" give responsesFor(A) =
        // ["X", "Y"].
        responsesByKey.getOrPut(context.physicalRequest.key) { mutableListOf() }.add(response)
        return response
    }

    override suspend fun awaitResponseWithFlowControlAdmitted(
        flowControl: String,
        readTimeoutMs: Long,
        context: AdmittedUdsRequestContext
    ): String {
        val response = delegate.awaitResponseWithFlowControlAdmitted(
            flowControl,
            readTimeoutMs,
            context
        )
        // Appends to the same list as requestWithFlowControlAdmitted, so a request and a later
        // awaited response under one key end up together.
        responsesByKey.getOrPut(context.physicalRequest.key) { mutableListOf() }.add(response)
        return response
    }

    /**
     * Returns the stored list itself rather than a copy, so later admitted calls show up in it. An
     * unknown key yields an empty list.
     */
    fun responsesFor(key: PhysicalDispatchAdmissionKey): List<String> =
        responsesByKey[key].orEmpty()

    /**
     * Only forwards the call and leaves recorded responses in place, so lists keep growing across
     * logical requests.
     */
    override fun endLogicalRequest() {
        delegate.endLogicalRequest()
    }

    /**
     * Like every non-admitted overload, this passes straight through and records nothing.
     */
    override suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext
    ): String = delegate.requestWithFlowControl(request, flowControl, readTimeoutMs, addressing)

    override suspend fun awaitResponseWithFlowControl(
        flowControl: String,
        readTimeoutMs: Long
    ): String = delegate.awaitResponseWithFlowControl(flowControl, readTimeoutMs)

    override suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long
    ): String = delegate.requestWithFlowControl(request, flowControl, readTimeoutMs)

    override suspend fun command(command: String, timeoutMs: Long): String =
        delegate.command(command, timeoutMs)
}
