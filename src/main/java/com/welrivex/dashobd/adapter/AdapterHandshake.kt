package com.welrivex.dashobd.adapter

import com.welrivex.dashobd.regulated.RegulatedEvidenceAuthority
import kotlinx.datetime.Clock

/**
 * Adapter handshake: resets a fresh adapter with `ATZ` and configures it
 * (echo off, linefeed off, spaces off, identity, header framing, protocol
 * selection) before handing over to protocol detection.
 */
object AdapterHandshake {

    /**
     * Run the full adapter-initialization sequence. Every command is sent in
     * strict order, one at a time, and only proceeds to the next once the
     * previous one's response has been received.
     *
     * @param sendCommand sends one OBD2 command and returns its response.
     * @return the adapter's identity string plus a per-command rawLog.
     */
    suspend fun run(
        sendCommand: suspend (String) -> String,
        onProgress: (String) -> Unit = {},
        evidenceAuthority: RegulatedEvidenceAuthority = RegulatedEvidenceAuthority(),
        generation: Long = 0L,
    ): AdapterHandshakeResult {
        val now: suspend () -> Long = { Clock.System.now().toEpochMilliseconds() }
        val startMs = now()
        val rawLog = mutableListOf<Pair<String, String>>()
        // Every command, including those the detector sends, goes through here, so rawLog keeps
        // the full exchange in send order. Progress is reported before each send.
        suspend fun runSend(cmd: String): String {
            onProgress(cmd)
            val response = sendCommand(cmd)
            rawLog.add(cmd to response)
            return response
        }

        // 1. AT Z — reset.
        val atzResponse = runSend("ATZ")
        val atzResponseReceived = !isEmpty(atzResponse)

        // 2. AT E0 — echo off.
        val echoResponse = runSend("ATE0")
        val echoOff = echoResponse.isOk()

        // 3. AT L0 — linefeed off.
        runSend("ATL0")

        // 4. AT S0 — spaces off, compact responses.
        runSend("ATS0")

        // 5. AT I — adapter identity.
        val identityRaw = runSend("ATI")
        // This is null when no response line mentions ELM, STN or OBD.
        val adapterIdentity = parseIdentity(identityRaw)

        // 6. AT H1 — OBD headers on.
        val headersResponse = runSend("ATH1")
        val headersOn = headersResponse.isOk()

        // 7. AT H0 — headers back off.
        runSend("ATH0")

        // 8. AT SP6 — ISO 15765-4 CAN 11-bit 500k.
        val protocol6Response = runSend("ATSP6")
        val protocol6Set = protocol6Response.isOk()

        // 9. AT SP5 — ISO 14230-4 (KWP).
        val protocol5Response = runSend("ATSP5")
        // SP5 is sent after SP6, so detection starts with SP5 as the last protocol set. These
        // flags only record that each command was accepted.
        val protocol5Set = protocol5Response.isOk()

        // The protocol is taken from the detector's result, not from whether
        // an ATSP command was accepted.
        val detectedProtocol = ProtocolDetector.detect(
            send = { runSend(it) },
            evidenceAuthority = evidenceAuthority,
            generation = generation,
        )
        // A command is built only when the detector confirmed a vehicle. The protocol number is
        // written in uppercase hex, e.g. 6 gives "ATSP6" and 10 gives "ATSPA".
        val elmCommand = detectedProtocol.elmProtocolNumber
            ?.takeIf { detectedProtocol.vehicleConfirmed }
            ?.let { "ATSP${it.toString(16).uppercase()}" }
        // This covers the whole sequence, including detection.
        val durationMs = now() - startMs

        // The reported atzResponseReceived is true only when ATZ returned something and ATE0
        // returned OK. vehicleConfirmed further needs the detector's confirmation.
        return AdapterHandshakeResult(
            identity = adapterIdentity,
            echoDisabled = echoOff,
            adapterResponsive = atzResponseReceived && echoOff,
            headersModeCapable = headersOn,
            can11BitCapable = protocol6Set,
            // Only a vehicle answering on ISO 15765-4 29-bit (ELM protocol 7 or 9) confirms 29-bit
            // CAN; long frames (ATAL) are not probed here.
            can29BitCapable = detectedProtocol.vehicleConfirmed && detectedProtocol.elmProtocolNumber in setOf(7, 9),
            longFramesCapable = false,
            protocolSelected = elmCommand,
            detectedProtocol = detectedProtocol,
            initCommands = rawLog.toList(),
            durationMs = durationMs,
            success = atzResponseReceived && echoOff && detectedProtocol.vehicleConfirmed,
        )
    }

    /**
     * After the prompt is removed and the text trimmed, any reply line starting with OK counts, e.g.
     * "OK\r\r>". A reply that still echoes the command first, like "ATE0\rOK", counts as well.
     */
    private fun String.isOk(): Boolean {
        val cleaned = replace(">", "").trim()
        return cleaned.equals("OK", ignoreCase = true) ||
            cleaned.split('\r', '\n').any { it.trim().uppercase().startsWith("OK") }
    }

    /** True when the response holds nothing but the prompt and whitespace. */
    private fun isEmpty(response: String): Boolean =
        response.replace(">", "").trim().isEmpty()

    /**
     * Pull an adapter identity line (one mentioning ELM, STN or OBD) out of
     * an `ATI` response.
     */
    private fun parseIdentity(response: String): String? =
        response.replace(">", "")
            .split('\r', '\n')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .firstOrNull { line ->
                line.contains("ELM", ignoreCase = true) ||
                    line.contains("STN", ignoreCase = true) ||
                    line.contains("OBD", ignoreCase = true)
            }
}
