/*
 * Reads stored, pending and permanent OBD-II trouble codes (modes 03, 07 and 0A) through a
 * UdsChannel. There are two entry points: scan, which uses plain channel requests, and
 * scanAdmitted, which uses pre-validated per-module request contexts on an AdmittedUdsChannel.
 * Each path sends its setup AT commands, then reads the three modes in a fixed order. Each reply
 * is decoded through ObdDtcResponseParser into a per-mode result, and the three results are
 * combined by aggregate. Every exit path, including cancellation and thrown exceptions, sends
 * restore commands so the adapter is not left in its scan configuration.
 */
package com.welrivex.dashobd.obd

import com.welrivex.dashobd.connection.TransportReadFailedException
import com.welrivex.dashobd.layers.DiagnosticProviderOperationId
import com.welrivex.dashobd.layers.PhysicalDispatchRejectedException
import com.welrivex.dashobd.uds.AdmittedUdsChannel
import com.welrivex.dashobd.uds.AdmittedUdsRequestContext
import com.welrivex.dashobd.uds.UdsChannel
import com.welrivex.dashobd.uds.UdsTypedTransportFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * The single channel carries setup, read and restore commands for one scan, so overlapping scans
 * on the same instance would interleave their AT commands.
 */
class GenericObd2Scanner(private val channel: UdsChannel) {
    /**
     * shouldStartNextRead is asked before each of the three mode reads, letting the caller stop
     * between reads and still get a result covering the modes already read.
     */
    suspend fun scanAdmitted(requests: GenericDtcDispatchRequests, shouldStartNextRead: () -> Boolean = { true }): GenericScanResult {
        // This returns before any command is sent, so a mismatched request set leaves the adapter
        // untouched and needs no restore.
        if (!requests.areValidForOnePhysicalModule()) return GenericScanResult(GenericScanStatus.ERROR, rawResponse = "TASK11_CONTEXT_MISMATCH")
        // Admitted reads need the channel to implement AdmittedUdsChannel; a plain UdsChannel is
        // refused here rather than falling back to the polling path.
        val admittedChannel = channel as? AdmittedUdsChannel ?: return GenericScanResult(GenericScanStatus.ERROR, rawResponse = "TASK11_ADMITTED_CHANNEL_REQUIRED")
        // Cancellation restores under NonCancellable and rethrows. A physical dispatch rejection
        // is rethrown with any cleanup failure attached as suppressed. Any other throwable becomes
        // a result, TRANSPORT_FAILURE for typed transport failures and ERROR otherwise, carrying
        // the message.
        val result = try { setupAdmitted(); readAllDtcModesAdmitted(admittedChannel, requests, shouldStartNextRead) }
        catch (cancelled: CancellationException) { withContext(NonCancellable) { restoreAdmittedDefaults() }; throw cancelled }
        catch (rejected: PhysicalDispatchRejectedException) { try { restoreAdmittedDefaults() } catch (cleanup: Throwable) { rejected.addSuppressed(cleanup) }; throw rejected }
        catch (e: Throwable) { restoreAdmittedDefaults(); return GenericScanResult(if (e.isTypedTransportFailure()) GenericScanStatus.TRANSPORT_FAILURE else GenericScanStatus.ERROR, rawResponse = e.message ?: "exception") }
        restoreAdmittedDefaults()
        return result
    }

    /**
     * Any exception from one mode discards the modes already read, because the whole scan becomes
     * a single TRANSPORT_FAILURE or ERROR result.
     */
    suspend fun scan(): GenericScanResult {
        val result = try {
            setup()
            readAllDtcModes()
        } catch (c: CancellationException) {
            // The coroutine is already cancelled, so the suspending restore commands run only
            // inside NonCancellable.
            withContext(NonCancellable) { restorePollingDefaults() }
            throw c
        } catch (e: Throwable) {
            restorePollingDefaults()
            return GenericScanResult(
                status = if (e.isTypedTransportFailure()) GenericScanStatus.TRANSPORT_FAILURE else GenericScanStatus.ERROR,
                rawResponse = e.message ?: "exception",
            )
        }
        restorePollingDefaults()
        return result
    }

    private suspend fun setup() {
        // Order matters: the polling setup fixes the protocol and header that
        // restorePollingDefaults resets to ATSH 7DF afterwards.
        listOf("ATE0", "ATL0", "ATH1", "ATSP0", "ATSH 7DF").forEach { channel.command(it) }
    }

    private suspend fun setupAdmitted() {
        // The admitted setup sets no protocol or header; its ATCAF0 is reverted by ATCAF1 in
        // restoreAdmittedDefaults.
        listOf("ATE0", "ATL0", "ATH1", "ATCAF0").forEach { channel.command(it) }
    }

    private suspend fun restorePollingDefaults() {
        // Each command is wrapped separately, so one failed restore command does not skip the
        // rest, and restoring never throws into scan.
        listOf("ATH0", "ATCAF1", "ATSH 7DF").forEach { runCatching { channel.command(it) } }
    }

    private suspend fun restoreAdmittedDefaults() {
        listOf("ATH0", "ATCAF1").forEach { runCatching { channel.command(it) } }
    }

    private suspend fun readAllDtcModes(): GenericScanResult {
        val stored = readDtcMode("03", 0x43)
        val pending = readDtcMode("07", 0x47)
        val permanent = readDtcMode("0A", 0x4A)
        return aggregate(stored, pending, permanent)
    }

    private suspend fun readAllDtcModesAdmitted(
        admittedChannel: AdmittedUdsChannel,
        requests: GenericDtcDispatchRequests,
        shouldStartNextRead: () -> Boolean,
    ): GenericScanResult {
        // Modes never started stay null; aggregate leaves them out of the status and raw text and
        // reports empty code lists for them.
        if (!shouldStartNextRead()) return aggregate(null, null, null)
        val stored = readDtcModeAdmitted(admittedChannel, "03", 0x43, requests.stored)
        // A transport failure ends the sequence, so later modes stay null instead of being tried
        // over a failing link.
        if (stored.outcome == GenericDtcModeOutcome.TRANSPORT_FAILURE) return aggregate(stored, null, null)
        if (!shouldStartNextRead()) return aggregate(stored, null, null)
        val pending = readDtcModeAdmitted(admittedChannel, "07", 0x47, requests.pending)
        if (pending.outcome == GenericDtcModeOutcome.TRANSPORT_FAILURE) return aggregate(stored, pending, null)
        if (!shouldStartNextRead()) return aggregate(stored, pending, null)
        val permanent = readDtcModeAdmitted(admittedChannel, "0A", 0x4A, requests.permanent)
        return aggregate(stored, pending, permanent)
    }

    private suspend fun readDtcModeAdmitted(
        admittedChannel: AdmittedUdsChannel,
        command: String,
        positiveResponse: Int,
        context: AdmittedUdsRequestContext,
    ): GenericDtcModeResult {
        return try {
            val raw = admittedChannel.requestWithFlowControlAdmitted(command, "30 00 00", 1800L, context, MAX_FLOW_CONTROL_WAIT)
            decodeDtcMode(command, raw, positiveResponse)
        } catch (e: Throwable) {
            // Only typed transport failures become per-mode results; cancellation and every other
            // throwable reach scanAdmitted's handlers.
            if (e is CancellationException || !e.isTypedTransportFailure()) throw e
            GenericDtcModeResult(GenericDtcModeOutcome.TRANSPORT_FAILURE, rawResponse = "$command:${e.message ?: "transport failure"}")
        }
    }

    private fun Throwable.isTypedTransportFailure(): Boolean = this is TransportReadFailedException || this is UdsTypedTransportFailure

    private suspend fun readDtcMode(command: String, positiveResponse: Int): GenericDtcModeResult {
        val raw = channel.requestWithFlowControl(command, "30 00 00")
        return decodeDtcMode(command, raw, positiveResponse)
    }

    private fun decodeDtcMode(command: String, raw: String, positiveResponse: Int): GenericDtcModeResult {
        // Example: raw "NO DATA\r>" gives NO_RESPONSE before the parser runs. rawResponse keeps
        // the unnormalized text with a prefix, "03:NO DATA\r>".
        val normalized = raw.replace(">", "").trim()
        if (normalized.isEmpty() || normalized.contains("NO DATA", true) || normalized.contains("ERROR", true)) {
            return GenericDtcModeResult(GenericDtcModeOutcome.NO_RESPONSE, rawResponse = "$command:$raw")
        }
        return when (val outcome = ObdDtcResponseParser.decodeDetailed(normalized, positiveResponse)) {
            is ObdDtcResponseParser.Outcome.Decoded -> GenericDtcModeResult(GenericDtcModeOutcome.DECODED, outcome.codes, "$command:$raw")
            ObdDtcResponseParser.Outcome.NoPositiveResponse -> GenericDtcModeResult(GenericDtcModeOutcome.NO_RESPONSE, rawResponse = "$command:$raw")
            ObdDtcResponseParser.Outcome.Malformed -> GenericDtcModeResult(GenericDtcModeOutcome.MALFORMED, rawResponse = "$command:$raw")
        }
    }

    private fun aggregate(
        stored: GenericDtcModeResult?,
        pending: GenericDtcModeResult?,
        permanent: GenericDtcModeResult?,
    ): GenericScanResult = GenericScanResult(
        status = when {
            // Status priority is transport failure, then malformed, then any other non-NO_RESPONSE
            // outcome as OK. Example: stored DECODED with no codes, pending NO_RESPONSE and
            // permanent null gives OK. Three nulls give NO_RESPONSE with an empty raw text.
            listOfNotNull(stored, pending, permanent).any { it.outcome == GenericDtcModeOutcome.TRANSPORT_FAILURE } -> GenericScanStatus.TRANSPORT_FAILURE
            listOfNotNull(stored, pending, permanent).any { it.outcome == GenericDtcModeOutcome.MALFORMED } -> GenericScanStatus.ERROR
            listOfNotNull(stored, pending, permanent).any { it.outcome != GenericDtcModeOutcome.NO_RESPONSE } -> GenericScanStatus.OK
            else -> GenericScanStatus.NO_RESPONSE
        },
        storedCodes = stored?.codes.orEmpty(),
        pendingCodes = pending?.codes.orEmpty(),
        permanentCodes = permanent?.codes.orEmpty(),
        rawResponse = listOfNotNull(stored, pending, permanent).joinToString("\n") { it.rawResponse },
        stored = stored,
        pending = pending,
        permanent = permanent,
    )

    private fun GenericDtcDispatchRequests.areValidForOnePhysicalModule(): Boolean {
        val ordered = listOf(stored, pending, permanent)
        // The three requests must target mode 03, 07 and 0A operations in exactly this order and
        // with matching payloads.
        if (ordered.map { it.physicalRequest.key.operationId } != listOf(STORED_OPERATION, PENDING_OPERATION, PERMANENT_OPERATION)) return false
        if (!stored.permitsPayload("03") || !pending.permitsPayload("07") || !permanent.permitsPayload("0A")) return false
        // All three must share one generation and one namespace, request address and response
        // address, so they address one physical module.
        if (ordered.map { it.generation }.distinct().size != 1) return false
        val address = ordered.first().physicalRequest.key.address
        return ordered.all {
            val other = it.physicalRequest.key.address
            other.namespace == address.namespace &&
                other.canonicalRequestAddress == address.canonicalRequestAddress &&
                other.canonicalResponseOrTargetAddress == address.canonicalResponseOrTargetAddress
        }
    }

    private companion object {
        /**
         * This is passed as the flow-control wait limit on every admitted read.
         */
        const val MAX_FLOW_CONTROL_WAIT = 2
        val STORED_OPERATION = DiagnosticProviderOperationId("sae-j1979.mode03.read-stored-dtc")
        val PENDING_OPERATION = DiagnosticProviderOperationId("sae-j1979.mode07.read-pending-dtc")
        val PERMANENT_OPERATION = DiagnosticProviderOperationId("sae-j1979.mode0a.read-permanent-dtc")
    }
}
