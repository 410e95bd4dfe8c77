/*
 * Works out which ELM protocol number a vehicle answers on: first through the adapter's automatic
 * search, then by forcing each number in a probe order. detect runs that search as the legacy OBD
 * work of a RegulatedDiagnosticsDispatcher tied to an evidence generation. It then passes the
 * first accepted mode 01 reply back to the evidence authority. A null reply from send counts as
 * empty, and every probe is kept as a ProbeAttempt.
 */
package com.welrivex.dashobd.adapter

import com.welrivex.dashobd.protocol.DetectedProtocol
import com.welrivex.dashobd.protocol.DetectionMethod
import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import com.welrivex.dashobd.protocol.HeaderFormat
import com.welrivex.dashobd.protocol.ProbeAttempt
import com.welrivex.dashobd.protocol.ProtocolMapping
import com.welrivex.dashobd.protocol.isValid41
import com.welrivex.dashobd.protocol.parseAtDpn
import com.welrivex.dashobd.regulated.RegulatedDiagnosticPath
import com.welrivex.dashobd.regulated.RegulatedDiagnosticsDispatcher
import com.welrivex.dashobd.regulated.RegulatedEvidenceAuthority
import com.welrivex.dashobd.regulated.RegulatedWork

object ProtocolDetector {

    /**
     * Numbers are forced in this order when the automatic search fails; the first valid reply
     * wins, so the order decides the result when several would answer.
     */
    val DEFAULT_PROBE_ORDER: List<Int> = listOf(6, 7, 8, 9, 3, 4, 5, 2, 1)

    suspend fun detect(
        send: suspend (String) -> String?,
        probeOrder: List<Int> = DEFAULT_PROBE_ORDER,
        evidenceAuthority: RegulatedEvidenceAuthority = RegulatedEvidenceAuthority(),
        generation: Long = 0L
        // Returns UNKNOWN/false instead of picking an arbitrary protocol when
        // nothing responds.
    ): DetectedProtocol {
        evidenceAuthority.beginGeneration(generation)
        val dispatched = RegulatedDiagnosticsDispatcher(
            generationProvider = { evidenceAuthority.currentGeneration }
        ).dispatch(
            work = RegulatedWork("sae.mode01.live", generation),
            evidence = evidenceAuthority.snapshot(generation).selectionEvidence(),
            dispatchers = mapOf(
                RegulatedDiagnosticPath.LEGACY_OBD to
                    suspend { detectLegacy(send = send, probeOrder = probeOrder) }
            )
        )

        // A null dispatch value yields UNKNOWN with an empty trail; any value that is not a
        // DetectedProtocol fails this cast.
        val detected = dispatched.value as DetectedProtocol?
            ?: return unknown(attempts = emptyList())
        // Only the first accepted reply is reported as mode 41 evidence; if nothing was accepted,
        // the authority hears nothing.
        detected.attempts
            .firstOrNull { it.accepted }
            ?.rawResponse
            ?.let { evidenceAuthority.observeLegacyMode41(generation, it) }

        return detected
    }

    internal suspend fun detectLegacy(
        send: suspend (String) -> String?,
        probeOrder: List<Int>
    ): DetectedProtocol {
        val attempts = ArrayList<ProbeAttempt>()

        // The ATSP0 reply is ignored; only the 0100 reply decides.
        send("ATSP0")
        val autoResponse = send("0100").orEmpty()
        val autoOk = isValid41(autoResponse)
        attempts.add(ProbeAttempt(protocolTried = null, command = "0100", rawResponse = autoResponse, accepted = autoOk))
        if (autoOk) {
            // If the automatic reply is valid but ATDPN cannot be parsed, control falls through to
            // explicit probing, with the automatic attempt kept in the trail.
            val dpn = parseAtDpn(send("ATDPN").orEmpty())
            if (dpn != null) {
                return DetectedProtocol(
                    family = ProtocolMapping.family(dpn),
                    elmProtocolNumber = dpn,
                    header = ProtocolMapping.header(dpn),
                    vehicleConfirmed = true,
                    method = DetectionMethod.ELM_AUTO,
                    attempts = attempts.toList()
                )
            }
        }

        // With the default order, if 6 and 7 fail and 8 answers validly, three probe attempts
        // follow the automatic one and 8 is returned.
        for (number in probeOrder) {
            send("ATSP$number")
            send("ATAR") // re-arm automatic receive after the forced selection
            val response = send("0100").orEmpty()
            val ok = isValid41(response)
            attempts.add(ProbeAttempt(protocolTried = number, command = "0100", rawResponse = response, accepted = ok))
            if (ok) {
                return DetectedProtocol(
                    family = ProtocolMapping.family(number),
                    elmProtocolNumber = number,
                    header = ProtocolMapping.header(number),
                    vehicleConfirmed = true,
                    method = DetectionMethod.EXPLICIT_PROBE,
                    attempts = attempts.toList()
                )
            }
        }

        return unknown(attempts)
    }

    /**
     * No number, LEGACY header, not confirmed; toList copies the attempts so later changes to the
     * caller's list do not show here.
     */
    private fun unknown(attempts: List<ProbeAttempt>): DetectedProtocol = DetectedProtocol(
        family = DiagnosticProtocolFamily.UNKNOWN,
        elmProtocolNumber = null,
        header = HeaderFormat.LEGACY,
        vehicleConfirmed = false,
        method = DetectionMethod.EXPLICIT_PROBE,
        attempts = attempts.toList()
    )
}
