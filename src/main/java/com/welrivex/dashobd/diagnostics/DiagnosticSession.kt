/*
 * Runs OBD-II requests through an ELM327 adapter: generic timed commands, reading stored, pending
 * and permanent trouble codes, clearing emission codes, and reading the VIN. VIN reads change
 * shared adapter state (headers, flow control, CAN formatting, request header) and restore it in
 * finally blocks, so other requests should not run on the same adapter while a VIN read is in
 * progress. The session's descriptive values are fixed at construction, and write authorization is
 * added by making a new instance.
 */
package com.welrivex.dashobd.diagnostics

import com.welrivex.dashobd.adapter.Elm327Adapter
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.layers.ResponderEvidence
import com.welrivex.dashobd.obd.ObdDtcResponseParser
import com.welrivex.dashobd.obd.ObdResponseParser
import com.welrivex.dashobd.obd.VinParser
import com.welrivex.dashobd.vehicle.VehicleProfile
import kotlinx.datetime.Clock

public class DiagnosticSession(
    public val adapter: Elm327Adapter,
    public val vehicleProfile: VehicleProfile?,
    public val responderEvidence: List<ResponderEvidence> = emptyList(),
    public val connectionSessionId: Long = 0L,
    public val elmResponderEvidence: ElmResponderEvidence = ElmResponderEvidence.None,
    public val transportKind: DiagnosticTransportKind = DiagnosticTransportKind.Elm,
    public val physicalWriteAuthorization: PhysicalWriteAuthorization? = null
) {
    /**
     * Built anew on each access. It leaves out physicalWriteAuthorization.
     */
    public val facts: DiagnosticSessionFacts
        get() = DiagnosticSessionFacts(
            adapterProfile = adapter.profile,
            vehicleProfile = vehicleProfile,
            responderEvidence = responderEvidence,
            connectionSessionId = connectionSessionId,
            elmResponderEvidence = elmResponderEvidence,
            transportKind = transportKind
        )

    /**
     * The copy keeps every other value and shares the same adapter instance with the original.
     */
    public fun withPhysicalWriteAuthorization(authorization: PhysicalWriteAuthorization): DiagnosticSession =
        DiagnosticSession(
            adapter = adapter, vehicleProfile = vehicleProfile, responderEvidence = responderEvidence,
            connectionSessionId = connectionSessionId, elmResponderEvidence = elmResponderEvidence,
            transportKind = transportKind,
            physicalWriteAuthorization = authorization
        )

    /**
     * Any Exception from the adapter becomes a Failure rather than being thrown. The duration is
     * wall-clock time in both the success and failure paths.
     */
    public suspend fun execute(command: DiagnosticCommand): DiagnosticResponse {
        val startTime = Clock.System.now().toEpochMilliseconds()
        return try {
            val rawResponse = adapter.transact(command.raw, command.timeoutMs)
            val duration = Clock.System.now().toEpochMilliseconds() - startTime
            DiagnosticResponse.Success(command, rawResponse, duration)
        } catch (e: Exception) {
            val duration = Clock.System.now().toEpochMilliseconds() - startTime
            DiagnosticResponse.Failure(command, DiagnosticError.TransportError("Adapter communication failed", e), duration)
        }
    }

    public suspend fun readConfirmedDtcs(): List<String> {
        val response = adapter.transact("03", 3000L)
        // 0x43 is the positive response byte for mode 03 (0x03 + 0x40). If the decoder returns
        // null, the result is an empty list, so a failed decode looks the same as having no codes.
        return ObdDtcResponseParser.decode(response, 0x43) ?: emptyList()
    }

    public suspend fun readPendingDtcs(): List<String> {
        val response = adapter.transact("07", 3000L)
        return ObdDtcResponseParser.decode(response, 0x47) ?: emptyList()
    }

    public suspend fun readPermanentDtcs(): List<String> {
        val response = adapter.transact("0A", 3000L)
        return ObdDtcResponseParser.decode(response, 0x4A) ?: emptyList()
    }

    public suspend fun clearEmissionDtcs(): Boolean {
        val response = adapter.transact("04", 3000L)

        // A NO DATA reply counts as not cleared.
        if (ObdResponseParser.isNoData(response)) {
            return false
        }

        val bytes = ObdResponseParser.parseHexBytes(response)
        // A negative response is 0x7F followed by the rejected mode. For example, bytes 7F 04 22
        // return false before the 0x44 check is reached.
        for (i in bytes.indices) {
            if (bytes[i] == 0x7F) {
                val rejectedMode = bytes.getOrNull(i + 1)
                if (rejectedMode == 0x04) return false
            }
        }

        // Success only needs 0x44, the mode 04 positive response, to appear anywhere in the reply.
        return bytes.contains(0x44)
    }

    /**
     * Separates a VIN that could not be read from replies that decode to conflicting values.
     */
    public sealed interface VinReadResult {
        public data class Resolved(public val value: String) : VinReadResult
        public data object Unavailable : VinReadResult
        public data object Conflict : VinReadResult
    }

    /**
     * Both Conflict and Unavailable become null.
     */
    public suspend fun readVin(): String? = (readVinDetailed() as? VinReadResult.Resolved)?.value

    public suspend fun readVinDetailed(): VinReadResult {
        // ATH1 turns on response headers, so the reply shows which ECU answered and what
        // flow-control header to use. ATH0 in the finally block turns them off again on every exit
        // path.
        adapter.transact("ATH1", 3000)
        return try {
            val response = adapter.transact("0902", 4000L)
            if (ObdResponseParser.isNoData(response)) return VinReadResult.Unavailable
            when (val result = VinParser.parseDetailed(response)) {
                is VinParser.Result.Resolved -> VinReadResult.Resolved(result.value)
                is VinParser.Result.Conflict -> VinReadResult.Conflict
                // Used when the parser needs flow control. It first tries adapter-managed flow
                // control, then falls back to building the frames by hand.
                VinParser.Result.Unavailable -> {
                    if (!VinParser.needsFlowControl(response)) {
                        return VinReadResult.Unavailable
                    }
                    val header = VinParser.flowControlHeaderFor(response) ?: DEFAULT_FC_HEADER
                    when (val stable = readVinWithProgrammedFlowControl(header)) {
                        is VinParser.Result.Resolved -> VinReadResult.Resolved(stable.value)
                        is VinParser.Result.Conflict -> VinReadResult.Conflict
                        VinParser.Result.Unavailable -> readVinFromRawFrames(header)
                    }
                }
            }
        } finally {
            adapter.transact("ATH0", 3000)
        }
    }

    private suspend fun readVinWithProgrammedFlowControl(header: String): VinParser.Result {
        adapter.transact("ATFCSH $header", 3000)
        // Flow-control frame 30 00 00 means continue to send, with block size 0 and separation
        // time 0. ATFCSM1 makes the adapter send the header and data set above.
        adapter.transact("ATFCSD 30 00 00", 3000)
        adapter.transact("ATFCSM1", 3000)
        return try {
            val response = adapter.transact("0902", 4000L)
            VinParser.parseDetailed(response)
        } finally {
            // Returns the adapter to its default flow-control mode even if the request fails.
            adapter.transact("ATFCSM0", 3000)
        }
    }

    /**
     * Reads the VIN with CAN auto-formatting turned off, sending the request frame and,
     * when needed, the flow-control frame by hand.
     */
    private suspend fun readVinFromRawFrames(header: String): VinReadResult {
        adapter.transact("ATCAF0", 3000)
        adapter.transact("ATSH $header", 3000)
        return try {
            // Single frame with length 02, then 09 02, padded with zeros to eight data bytes.
            val first = adapter.transact("0209020000000000", 4000)
            val combined = if (!VinParser.needsFlowControl(first)) first else
                "$first ${adapter.transact("3000000000000000", 4000)}"
            when (val result = VinParser.parseDetailed(combined)) {
                is VinParser.Result.Resolved -> VinReadResult.Resolved(result.value)
                is VinParser.Result.Conflict -> VinReadResult.Conflict
                VinParser.Result.Unavailable -> VinReadResult.Unavailable
            }
        } finally {
            adapter.transact("ATCAF1", 3000)
            // Restores automatic formatting and the functional broadcast request header 7DF.
            adapter.transact("ATSH 7DF", 3000)
        }
    }

    public fun isConnected(): Boolean {
        // Reports only the adapter transport's state, not whether a vehicle responds.
        return adapter.transport.isConnected
    }
}

/**
 * Used when the flow-control header cannot be taken from the reply. 7E0 is the physical request ID
 * of the first ECU in 11-bit OBD addressing.
 */
private const val DEFAULT_FC_HEADER = "7E0"
