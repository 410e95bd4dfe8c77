/*
 * Works out which diagnostic transport capabilities the current connection offers, using only its
 * session facts. The helper checks for BMW DCAN feed into `derive`, which collects the
 * capabilities into a set. Evidence counts only when its session generation equals the fact's
 * `connectionSessionId`, so evidence from earlier connections adds nothing.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.diagnostics.DiagnosticSessionFacts
import com.welrivex.dashobd.diagnostics.DiagnosticTransportKind
import com.welrivex.dashobd.diagnostics.ElmResponderEvidence
import com.welrivex.dashobd.layers.DiagnosticTransportCapability

/** Derive transport capabilities only from current owned-connection evidence. */
object TransportCapabilityEvidence {
    // BMW DCAN is available either over a native BMW transport or over an ELM
    // adapter whose CAN mode 01 evidence belongs to the current session.
    fun hasBmwDcanTransport(facts: DiagnosticSessionFacts): Boolean {
        // The cast or the generation check gives null for other evidence kinds or stale CAN mode
        // 01 evidence, and either case yields false.
        val elmDcan = (facts.elmResponderEvidence as? ElmResponderEvidence.CanMode01)
            ?.takeIf { it.sessionGeneration == facts.connectionSessionId } != null

        return facts.transportKind == DiagnosticTransportKind.NativeBmw || elmDcan
    }

    fun hasBmwNativeDcanTransport(facts: DiagnosticSessionFacts): Boolean =
        facts.transportKind == DiagnosticTransportKind.NativeBmw

    // ELM-based DCAN applies only when the transport is not native BMW.
    fun hasBmwElmDcanTransport(facts: DiagnosticSessionFacts): Boolean {
        // Native takes priority: a native BMW session with current CAN mode 01 evidence gets
        // BMW_DCAN and BMW_NATIVE_DCAN but never BMW_ELM_DCAN.
        if (facts.transportKind == DiagnosticTransportKind.NativeBmw) return false
        return (facts.elmResponderEvidence as? ElmResponderEvidence.CanMode01)
            ?.takeIf { it.sessionGeneration == facts.connectionSessionId } != null
    }

    fun derive(
        facts: DiagnosticSessionFacts,
        fordSupportsAddressedReads: Boolean
    ): Set<DiagnosticTransportCapability> = buildSet {
        // Only the presence of an adapter profile is checked here, not its session generation.
        if (facts.adapterProfile != null) add(DiagnosticTransportCapability.STANDARD_OBD)
        val elmAddressedEvidence = facts.elmResponderEvidence as? ElmResponderEvidence.CanMode01
        val elmAddressed = elmAddressedEvidence
            ?.takeIf { it.sessionGeneration == facts.connectionSessionId } != null
        // Parser evidence counts only for this exact protocol string from the current session.
        val parserAddressed = facts.responderEvidence.any { evidence ->
            evidence.protocol == "iso15765-4-can-11bit-obd" &&
                evidence.sessionGeneration == facts.connectionSessionId
        }
        val addressed = elmAddressed || parserAddressed
        if (addressed) add(DiagnosticTransportCapability.ADDRESSED_UDS)
        val adapterProfile = facts.adapterProfile
        // Either addressed evidence or the Ford flag with a current adapter profile grants Ford
        // CAN.
        if ((fordSupportsAddressedReads && adapterProfile?.sessionGeneration == facts.connectionSessionId) || addressed) {
            add(DiagnosticTransportCapability.FORD_CAN)
        }
        if (hasBmwDcanTransport(facts)) add(DiagnosticTransportCapability.BMW_DCAN)
        if (hasBmwNativeDcanTransport(facts)) add(DiagnosticTransportCapability.BMW_NATIVE_DCAN)
        if (hasBmwElmDcanTransport(facts)) add(DiagnosticTransportCapability.BMW_ELM_DCAN)
    }
}
