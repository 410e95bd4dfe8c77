/*
 * Wraps an ELM327 adapter as a UDS channel that runs in one of two fixed modes and writes request
 * and response traffic to a recording sink as raw scan entries. In LEGACY mode the logical-request
 * and flow-control calls go straight to a CloneSafeElm327Transport built over the adapter's
 * transport, and command passes its text through unchanged. In TASK11_ADMITTED_MODULE_SCAN mode
 * those legacy calls are rejected with ADMISSION_REQUIRED. Requests must then come through the
 * admitted methods, which check the payload against an AdmittedUdsRequestContext and first program
 * the adapter's physical route with AT commands sent through command. In the recording methods,
 * success or a thrown error is written under the source "module-scan" before the method returns or
 * rethrows.
 */
package zenvolor.ui.modules

import android.util.Log

import com.welrivex.dashobd.adapter.Elm327Adapter
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.uds.AdmittedUdsChannel
import com.welrivex.dashobd.uds.AdmittedUdsRequestContext
import com.welrivex.dashobd.uds.UdsAddressingContext
import com.welrivex.dashobd.uds.UdsAddressingMode
import com.welrivex.dashobd.uds.UdsChannel

import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import zenvolor.drive.DriveLogRecordingHolder
import zenvolor.drive.RecordingObservationSink
import zenvolor.obd.CloneSafeElm327Transport
import zenvolor.ui.modules.UdsChannelFailure.ADMISSION_REQUIRED
import zenvolor.ui.modules.UdsChannelFailure.CONTEXT_MISMATCH
import zenvolor.ui.modules.UdsChannelFailure.NON_ADAPTER_COMMAND
import zenvolor.ui.modules.UdsElm327ChannelMode.LEGACY
import zenvolor.ui.modules.UdsElm327ChannelMode.TASK11_ADMITTED_MODULE_SCAN

import kotlin.coroutines.coroutineContext

/**
 * The private constructor fixes the mode for the channel's whole life. Outside code gets instances
 * from legacy, from admittedModuleScan or from the deprecated public constructor, which always
 * picks LEGACY.
 */
internal class UdsElm327Channel private constructor(
    private val adapter: Elm327Adapter,
    evidenceRecorder: DiagnosticEvidenceRecorder,
    connectionSessionId: () -> String?,
    driveSessionId: () -> String?,
    operationId: String?,
    private val adapterCommandAuthorization: PhysicalWriteAuthorization?,
    private val mode: UdsElm327ChannelMode,
    private val log: (String, String) -> Unit,
) : UdsChannel, AdmittedUdsChannel {
    /**
     * Captured once when the channel is built, and used only when the calling coroutine carries no
     * RecordingObservationSink of its own.
     */
    private val fallbackRecordingSink = DriveLogRecordingHolder.captureObservationSink()
    /**
     * Looks the sink up on each call, so a sink placed in the current coroutine context wins over
     * the fallback for that call only.
     */
    private suspend fun recordingSink(): RecordingObservationSink =
        coroutineContext[RecordingObservationSink.Key] ?: fallbackRecordingSink
    /**
     * In admitted mode the transport gets no write authorization, so the authorization reaches
     * only adapter.transact in command, which sends the AT route commands.
     */
    private val transport = CloneSafeElm327Transport(
        adapter.transport,
        3,
        evidenceRecorder = evidenceRecorder,
        connectionSessionId = connectionSessionId,
        driveSessionId = driveSessionId,
        operationId = operationId,
        physicalWriteAuthorization = if (mode == LEGACY) adapterCommandAuthorization else null,
        log = log,
    )

    /**
     * Kept for existing callers. It supplies no-op recording, null session and operation ids and
     * Log.d logging, and it always yields a LEGACY channel.
     */
    @Deprecated("Use legacy(...) outside Task 11; Task 11 must use admittedModuleScan(...)")
    constructor(
        adapter: Elm327Adapter,
        evidenceRecorder: DiagnosticEvidenceRecorder = DiagnosticEvidenceRecorder.noop(),
        connectionSessionId: () -> String? = { null },
        driveSessionId: () -> String? = { null },
        operationId: String? = null,
        physicalWriteAuthorization: PhysicalWriteAuthorization? = null,
        log: (tag: String, message: String) -> Unit = { tag, message -> Log.d(tag, message) },
    ) : this(adapter, evidenceRecorder, connectionSessionId, driveSessionId, operationId, physicalWriteAuthorization,
        LEGACY, log)

    /**
     * Refused in admitted mode before the transport sees the request. endLogicalRequest has no
     * such check and always forwards.
     */
    override suspend fun beginLogicalRequest(request: String, addressing: UdsAddressingContext) {
        requireLegacyDiagnosticEntry()
        transport.beginLogicalRequest(request, addressing)
    }

    override fun endLogicalRequest() {
        transport.endLogicalRequest()
    }

    override suspend fun command(command: String, timeoutMs: Long): String {
        // Admitted mode only forwards adapter AT commands.
        val effectiveCommand = if (mode == TASK11_ADMITTED_MODULE_SCAN) {
            // Collapses whitespace and uppercases before matching, so " at  sh 7e0 " becomes "AT
            // SH 7E0" and passes. A UDS payload such as "22F190" fails the AT prefix and is
            // rejected before anything is sent.
            command.trim().replace(Regex("\\s+"), " ").uppercase()
                .also { sanitized ->
                    if (!Regex("^AT(?:[ A-Z0-9]+)?$").matches(sanitized)) {
                        throw UdsChannelRejectedException(NON_ADAPTER_COMMAND)
                    }
                }
        } else {
            command
        }
        // The failure is recorded with a null response, then the same throwable is rethrown, so
        // callers still see the original error, cancellation included.
        val resp = try {
            adapter.transact(effectiveCommand, timeoutMs, adapterCommandAuthorization)
        } catch (error: Throwable) {
            recordingSink().recordRawScan(
                request = effectiveCommand,
                response = null,
                success = false,
                source = "module-scan",
                error = error.message,
            )
            throw error
        }
        // Only the first 200 characters of the reply go to the log; the recording below keeps the
        // full response.
        log(TAG, "cmd=$effectiveCommand response=${resp.take(200)}")
        recordingSink().recordRawScan(
            request = effectiveCommand,
            response = resp,
            success = true,
            source = "module-scan",
            error = null,
        )
        return resp
    }

    /**
     * The three overloads differ only in how much addressing they pass on. Each is legacy-only and
     * records the request text with either the response or the error message.
     */
    override suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
    ): String {
        requireLegacyDiagnosticEntry()
        val response = try {
            transport.requestWithFlowControl(request, flowControl, readTimeoutMs)
        } catch (error: Throwable) {
            recordingSink().recordRawScan(request, null, false, "module-scan", error.message)
            throw error
        }
        recordingSink().recordRawScan(request, response, true, "module-scan", null)
        return response
    }

    override suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext,
    ): String {
        requireLegacyDiagnosticEntry()
        val response = try {
            transport.requestWithFlowControl(request, flowControl, readTimeoutMs, addressing)
        } catch (error: Throwable) {
            recordingSink().recordRawScan(request, null, false, "module-scan", error.message)
            throw error
        }
        recordingSink().recordRawScan(request, response, true, "module-scan", null)
        return response
    }

    override suspend fun requestWithFlowControl(
        request: String,
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext,
        maxFlowControlWait: Int,
    ): String {
        requireLegacyDiagnosticEntry()
        val response = try {
            // The caller's maxFlowControlWait is passed on as maxSubsequentFlowControlFrames.
            transport.requestWithFlowControl(
                request = request,
                flowControl = flowControl,
                readTimeoutMs = readTimeoutMs,
                addressing = addressing,
                maxSubsequentFlowControlFrames = maxFlowControlWait,
            )
        } catch (error: Throwable) {
            recordingSink().recordRawScan(request, null, false, "module-scan", error.message)
            throw error
        }
        recordingSink().recordRawScan(request, response, true, "module-scan", null)
        return response
    }

    /**
     * Continuation reads have no request of their own, so they are recorded under
     * CONTINUATION_LABEL instead.
     */
    override suspend fun awaitResponseWithFlowControl(
        flowControl: String,
        readTimeoutMs: Long,
    ): String {
        requireLegacyDiagnosticEntry()
        val response = try {
            transport.awaitResponseWithFlowControl(flowControl, readTimeoutMs)
        } catch (error: Throwable) {
            recordingSink().recordRawScan(CONTINUATION_LABEL, null, false, "module-scan", error.message)
            throw error
        }
        recordingSink().recordRawScan(CONTINUATION_LABEL, response, true, "module-scan", null)
        return response
    }

    override suspend fun awaitResponseWithFlowControl(
        flowControl: String,
        readTimeoutMs: Long,
        addressing: UdsAddressingContext,
    ): String {
        requireLegacyDiagnosticEntry()
        val response = try {
            transport.awaitResponseWithFlowControl(flowControl, readTimeoutMs, addressing)
        } catch (error: Throwable) {
            recordingSink().recordRawScan(CONTINUATION_LABEL, null, false, "module-scan", error.message)
            throw error
        }
        recordingSink().recordRawScan(CONTINUATION_LABEL, response, true, "module-scan", null)
        return response
    }

    override suspend fun requestWithFlowControlAdmitted(
        payload: String,
        flowControl: String,
        readTimeoutMs: Long,
        context: AdmittedUdsRequestContext,
        maxFlowControlWait: Int,
    ): String {
        requireAdmittedMode()
        // The payload is checked before any route command is sent, so a mismatched payload leaves
        // the adapter's settings untouched.
        if (!context.permitsPayload(payload)) {
            throw UdsChannelRejectedException(CONTEXT_MISMATCH)
        }
        val response = try {
            // Route setup runs inside the try, so a route rejection is also recorded as a failed
            // exchange of the payload. That entry comes on top of the per-command entries that
            // command itself writes.
            configureAdmittedPhysicalRoute(context)
            transport.requestWithFlowControlAdmitted(
                request = payload,
                flowControl = flowControl,
                readTimeoutMs = readTimeoutMs,
                context = context,
                maxFlowControlWait = maxFlowControlWait,
            )
        } catch (error: Throwable) {
            recordingSink().recordRawScan(payload, null, false, "module-scan", error.message)
            throw error
        }
        recordingSink().recordRawScan(payload, response, true, "module-scan", null)
        return response
    }

    /**
     * Admitted mode only. It returns the transport's result directly, and no raw scan entry is
     * written here.
     */
    override suspend fun awaitResponseWithFlowControlAdmitted(
        flowControl: String,
        readTimeoutMs: Long,
        context: AdmittedUdsRequestContext,
    ): String {
        requireAdmittedMode()
        return transport.awaitResponseWithFlowControlAdmitted(flowControl, readTimeoutMs, context)
    }

    /**
     * Guards each legacy diagnostic entry point; command and endLogicalRequest do not call it.
     */
    private fun requireLegacyDiagnosticEntry() {
        if (mode == TASK11_ADMITTED_MODULE_SCAN) {
            throw UdsChannelRejectedException(ADMISSION_REQUIRED)
        }
    }

    private fun requireAdmittedMode() {
        if (mode != TASK11_ADMITTED_MODULE_SCAN) {
            throw UdsChannelRejectedException(ADMISSION_REQUIRED)
        }
    }

    /**
     * Programs the adapter for one physical CAN route before an admitted request. PHYSICAL_11_BIT
     * and EXTENDED_11_BIT map to "ISO_TP_CAN_11BIT", PHYSICAL_29_BIT maps to "ISO_TP_CAN_29BIT",
     * and functional modes are rejected outright. The context's protocol string must equal the
     * mapped value, so a PHYSICAL_29_BIT context declaring "ISO_TP_CAN_11BIT" fails with
     * CONTEXT_MISMATCH.
     */
    private suspend fun configureAdmittedPhysicalRoute(context: AdmittedUdsRequestContext) {
        val expectedProtocol = when (context.addressing.mode) {
            UdsAddressingMode.PHYSICAL_11_BIT,
            UdsAddressingMode.EXTENDED_11_BIT,
            -> "ISO_TP_CAN_11BIT"

            UdsAddressingMode.PHYSICAL_29_BIT -> "ISO_TP_CAN_29BIT"
            UdsAddressingMode.FUNCTIONAL_11_BIT,
            UdsAddressingMode.FUNCTIONAL_29_BIT,
            -> throw UdsChannelRejectedException(CONTEXT_MISMATCH)
        }
        if (context.protocol != expectedProtocol) {
            throw UdsChannelRejectedException(CONTEXT_MISMATCH)
        }
        // ATSP7 or ATSP6 selects 29-bit or 11-bit CAN, and ATCAF0 turns off automatic CAN
        // formatting. ATSH sets the request header, and ATCRA limits received frames to one
        // responder. single() throws unless exactly one expected responder is given.
        val commands = listOf(
            if (context.addressing.mode == UdsAddressingMode.PHYSICAL_29_BIT) "ATSP7" else "ATSP6",
            "ATCAF0",
            "ATSH ${context.addressing.requestId}",
            "ATCRA ${context.addressing.expectedResponders.single()}",
        )
        // Commands run in order and stop at the first reply that is not a clean OK, which leaves
        // any earlier settings applied on the adapter.
        for (routeCommand in commands) {
            val response = command(routeCommand)
            if (!isUnambiguousOk(routeCommand, response)) {
                throw UdsChannelRejectedException(CONTEXT_MISMATCH)
            }
        }
    }

    // True only when the sole non-blank line besides the echoed command is "OK".
    private fun isUnambiguousOk(command: String, response: String): Boolean {
        val normalizedCommand = command.trim().replace(Regex("\\s+"), " ").uppercase()
        // A trailing '>' prompt is treated as a line break. For "ATSP6" with the reply
        // "ATSP6\rOK\r\r>", the echo and blank lines drop out, leaving ["OK"] and true. A reply of
        // "OK\rOK" or "?" gives false.
        val lines = response.replace('>', '\r').split('\r', '\n')
            .map { it.trim().replace(Regex("\\s+"), " ").uppercase() }
            .filter { it.isNotEmpty() }
            .filterNot { it == normalizedCommand }
        return lines == listOf("OK")
    }

    companion object {
        const val TAG = "UdsElm327Channel"
        internal const val CONTINUATION_LABEL = "UDS_CONTINUATION"
        /**
         * Builds a LEGACY channel, whose authorization goes both to adapter commands and to the
         * transport.
         */
        fun legacy(
            adapter: Elm327Adapter,
            evidenceRecorder: DiagnosticEvidenceRecorder,
            connectionSessionId: () -> String?,
            driveSessionId: () -> String?,
            operationId: String?,
            physicalWriteAuthorization: PhysicalWriteAuthorization?,
            log: (tag: String, message: String) -> Unit,
        ): UdsElm327Channel = UdsElm327Channel(
            adapter = adapter,
            evidenceRecorder = evidenceRecorder,
            connectionSessionId = connectionSessionId,
            driveSessionId = driveSessionId,
            operationId = operationId,
            adapterCommandAuthorization = physicalWriteAuthorization,
            mode = LEGACY,
            log = log,
        )

        /**
         * Builds a TASK11_ADMITTED_MODULE_SCAN channel. The authorization is required here and is
         * used only for the AT commands sent through command.
         */
        internal fun admittedModuleScan(
            adapter: Elm327Adapter,
            evidenceRecorder: DiagnosticEvidenceRecorder,
            connectionSessionId: () -> String?,
            driveSessionId: () -> String?,
            operationId: String?,
            adapterCommandAuthorization: PhysicalWriteAuthorization,
            log: (tag: String, message: String) -> Unit,
        ): UdsElm327Channel = UdsElm327Channel(
            adapter = adapter,
            evidenceRecorder = evidenceRecorder,
            connectionSessionId = connectionSessionId,
            driveSessionId = driveSessionId,
            operationId = operationId,
            adapterCommandAuthorization = adapterCommandAuthorization,
            mode = TASK11_ADMITTED_MODULE_SCAN,
            log = log,
        )
    }
}
