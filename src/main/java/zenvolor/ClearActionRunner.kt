/*
 * Runs a clear action over a borrowed diagnostic transport and picks one of two paths by transport
 * type. A native link transport gives the action its raw link and a null session. Any other
 * transport is wrapped by elmSessionOver in an ELM327 adapter and a DiagnosticSession, and the
 * action gets that session with a null link.
 */
package zenvolor

import com.welrivex.dashobd.adapter.Elm327Adapter
import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.link.DiagnosticLink
import com.welrivex.dashobd.vehicle.VehicleProfile

import zenvolor.bt.ActiveDiagnosticBorrow
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ObdTransportDiagnosticBridge
import zenvolor.obd.NativeLinkTransport

internal suspend fun runClearAction(
    borrow: ActiveDiagnosticBorrow,
    activeVehicleProfile: VehicleProfile,
    operationId: String,
    action: suspend (DiagnosticSession?, DiagnosticLink?) -> Unit,
) {
    val transport = borrow.transport
    if (transport is NativeLinkTransport) {
        // Native links are handed to the action directly, without a session.
        action(null, transport.link)
    } else {
        action(elmSessionOver(borrow, activeVehicleProfile, operationId), null)
    }
}

/** Wraps a borrowed (non-native) transport in an ELM327 adapter and a diagnostic session. */
internal fun elmSessionOver(
    borrow: ActiveDiagnosticBorrow,
    activeVehicleProfile: VehicleProfile,
    operationId: String,
): DiagnosticSession {
    // The bridge is given a function reference for the current connection session id instead of a
    // fixed value, along with the shared evidence recorder and this operation id.
    val adapter = Elm327Adapter(
        ObdTransportDiagnosticBridge(
            borrow.transport,
            borrow.profile.transportType,
            evidenceRecorder = ConnectionRepositoryHolder.evidenceRecorder(),
            connectionSessionId = ConnectionRepositoryHolder::currentConnectionSessionId,
            operationId = operationId,
        ),
        borrow.profile,
    )
    // The session takes its responder evidence, connection session id and transport kind from the
    // borrow itself.
    return DiagnosticSession(
        adapter,
        activeVehicleProfile,
        borrow.responderEvidence,
        borrow.connectionSessionId,
        borrow.elmResponderEvidence,
        borrow.transportKind,
    )
}
