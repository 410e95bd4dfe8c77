package com.welrivex.dashobd.diagnostics

import com.welrivex.dashobd.obd.DtcParser
import com.welrivex.dashobd.obd.ObdDtcResponseParser
import com.welrivex.dashobd.obd.ObdResponseParser
import com.welrivex.dashobd.vehicle.VehicleModule

/**
 * Read-only probe of one [VehicleModule]: addresses it (AT SH / AT CRA), requests its
 * stored DTCs and classifies the outcome into a [ModuleProbeResult].
 *
 * The [transact] parameter is "send one raw request and return the adapter text".
 * Reads DTCs only (Mode 03 / UDS 19 02) — never clears.
 */
object ModuleProber {

    /**
     * Probe [module] through [transact]. Any exception thrown while talking to the
     * module is reported as [ProbeCause.APP].
     */
    suspend fun probe(
        transact: suspend (String) -> String,
        module: VehicleModule,
    ): ModuleProbeResult {
        return try {
            // Header and receive filter are set before the request, so the read goes only to this
            // module and only its answer is accepted.
            transact("AT SH ${module.requestAddress}")
            transact("AT CRA ${module.responseAddress}")

            val isUds = module.protocol.contains("UDS", ignoreCase = true)
            // Mode 03 = read confirmed DTCs (OBD ecus). 19 02 FF = UDS ReadDTCInformation
            // reporting all status masks. Both are pure reads; neither clears a code.
            val request = if (isUds) "19 02 FF" else "03"
            val raw = transact(request)
            classify(module, raw, isUds)
        } catch (e: Exception) {
            // Falls back to the class name when the exception has no message.
            val message = e.message ?: e::class.simpleName ?: "exception"
            "App error while probing ($message).".let {
                ModuleProbeResult(module, ProbeCause.APP, it)
            }
        }
    }

    /**
     * Best-effort restore of the default receive address (AT AR) and the OBD broadcast
     * header (AT SH 7DF) after a sweep. Failures are ignored.
     */
    suspend fun restoreObdDefaults(transact: suspend (String) -> String) {
        // Separate runCatching blocks, so a failed AT AR still lets the broadcast header be
        // restored.
        runCatching { transact("AT AR") }
        runCatching { transact("AT SH 7DF") }
    }

    internal fun classify(module: VehicleModule, raw: String, uds: Boolean): ModuleProbeResult {
        val upper = raw.uppercase()

        // Adapter / bus-layer failures are NOT vehicle answers.
        if (raw.contains("?")) {
            return result(module, ProbeCause.ADAPTER, "Adapter did not accept the request (\"?\"). Addressed reads may be unsupported.", raw = raw)
        }
        // Adapter markers are checked before the NO DATA test. "ERR" matches any text containing
        // it, so every ERROR variant lands here.
        if (ADAPTER_MARKERS.any { upper.contains(it) }) {
            return result(module, ProbeCause.ADAPTER, "Adapter/bus error talking to this module. The adapter may not support addressed reads.", raw = raw)
        }

        // No answer at the header.
        if (upper.contains("NO DATA") || upper.contains("STOPPED") || ObdResponseParser.cleanLines(raw).isEmpty()) {
            return result(module, ProbeCause.VEHICLE, "No response at ${module.requestAddress} — module not present at the standard address or behind a gateway.", raw = raw)
        }

        val bytes = ObdResponseParser.parseHexBytes(raw)

        // Negative response: 7F <service> <NRC>.
        val negIdx = bytes.indexOf(0x7F)
        val firstPosIdx = bytes.indexOf(if (uds) UDS_POS else MODE03_POS)
        if (negIdx >= 0 && (firstPosIdx < 0 || negIdx < firstPosIdx)) {
            // The NRC sits two bytes after 7F, so "7F 19 33" gives 0x33. A truncated reply yields
            // null and the generic reason.
            val nrc = bytes.getOrNull(negIdx + 2)
            val reason = when (nrc) {
                0x33, 0x37 -> "Module requires security access / gateway unlock (manufacturer protocol needed)."
                0x11, 0x12, 0x31, 0x10, 0x7F -> "Module rejected the request as not supported (manufacturer protocol needed)."
                else -> "Module returned a negative response (manufacturer protocol needed)."
            }
            return result(module, ProbeCause.VEHICLE, reason, raw = raw)
        }

        // Positive response.
        val posSid = if (uds) UDS_POS else MODE03_POS
        // A positive SID is the request SID plus 0x40: 03 gives 43, 19 gives 59.
        val posIdx = bytes.indexOf(posSid)
        if (posIdx >= 0) {
            val dtcs = if (uds) decodeUdsDtcs(bytes, posIdx) else (ObdDtcResponseParser.decode(raw, MODE03_POS) ?: emptyList())
            val summary = if (dtcs.isEmpty()) "Readable — no stored codes." else "Readable — ${dtcs.size} stored code(s)."
            return result(module, ProbeCause.OK, summary, dtcs, raw)
        }

        return result(module, ProbeCause.VEHICLE, "Unexpected response from this module; not decodable as standard DTCs.", raw = raw)
    }

    private fun result(
        module: VehicleModule,
        cause: ProbeCause,
        summary: String,
        dtcs: List<String> = emptyList(),
        raw: String = "",
    ) = ModuleProbeResult(module, cause, summary, dtcs, raw)

    /** Decode positive UDS ReadDTCInformation 19 02: 4-byte DTC records (3 DTC bytes + status) from modeIdx + 3. */
    private fun decodeUdsDtcs(bytes: List<Int>, modeIdx: Int): List<String> {
        // Skip 59, 02 and the status-availability mask. E.g. "59 02 FF 01 23 45 08" leaves one
        // record, 01 23 45.
        val start = modeIdx + 3
        val payload = if (start <= bytes.size) bytes.drop(start) else emptyList()
        // A trailing chunk missing only its status byte is still decoded. Shorter chunks and
        // all-zero DTC bytes are dropped.
        return payload.chunked(4)
            .filter { it.size >= 3 }
            .filterNot { (it[0] and 0xFF) == 0 && (it[1] and 0xFF) == 0 && (it[2] and 0xFF) == 0 }
            .map { DtcParser.decodeUdsDtc(it[0], it[1], it[2]) }
    }

    // Adapter-error tokens, matched as substrings of the upper-cased response.
    private val ADAPTER_MARKERS = listOf(
        "UNABLE TO CONNECT", "BUS ERROR", "CAN ERROR", "BUS INIT",
        "FB ERROR", "DATA ERROR", "BUFFER FULL", "RX ERROR",
        "ERR",
    )
    private const val MODE03_POS = 0x43
    private const val UDS_POS = 0x59
}
