package zenvolor.bt

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import com.welrivex.dashobd.connection.OwnershipEvidenceLifecycleSink
import com.welrivex.dashobd.connection.OwnershipEvidenceRejectionSink
import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.diagnostics.DiagnosticTransportKind
import com.welrivex.dashobd.diagnostics.ElmResponderEvidence
import com.welrivex.dashobd.layers.ResponderEvidence
import zenvolor.obd.ObdTransport

/**
 * Borrowed transport and evidence for an already opened diagnostic scan.
 *
 * Lifecycle notifications are forwarded only to a transport that implements
 * the matching sink interface; otherwise they are ignored.
 */
data class ActiveDiagnosticBorrow(
    val epoch: Long,
    val sessionKey: AdapterSessionKey,
    val transport: ObdTransport,
    val profile: AdapterCapabilityProfile,
    /**
     * Responder evidence for explicitly selected layers.
     * Empty by default.
     */
    val responderEvidence: List<ResponderEvidence> = emptyList(),
    /**
     * Connection-session marker. Defaults to [epoch].
     */
    val connectionSessionId: Long = epoch,
    /**
     * ELM responder evidence. Defaults to [ElmResponderEvidence.None].
     */
    val elmResponderEvidence: ElmResponderEvidence = ElmResponderEvidence.None,
    /**
     * Provenance of the borrowed transport. Defaults to
     * [DiagnosticTransportKind.Elm].
     */
    val transportKind: DiagnosticTransportKind = DiagnosticTransportKind.Elm,
) {
    /**
     * Asks the transport, if it is an [OwnershipEvidenceRejectionSink], to
     * reject its ownership evidence.
     */
    fun rejectOwnershipEvidence() {
        (transport as? OwnershipEvidenceRejectionSink)?.rejectOwnershipEvidence()
    }

    /**
     * Forwards the authorization to the transport if it is an
     * [OwnershipEvidenceLifecycleSink].
     */
    fun retainOwnershipEvidenceAuthorization(authorization: PhysicalWriteAuthorization) {
        (transport as? OwnershipEvidenceLifecycleSink)
            ?.retainOwnershipEvidenceAuthorization(authorization)
    }

    /**
     * Notifies the transport, if it is an [AmbiguousDiagnosticOutcomeSink],
     * that a write had an ambiguous outcome.
     */
    fun invalidateAfterAmbiguousWrite() {
        (transport as? AmbiguousDiagnosticOutcomeSink)?.invalidateAfterAmbiguousWrite()
    }
}
