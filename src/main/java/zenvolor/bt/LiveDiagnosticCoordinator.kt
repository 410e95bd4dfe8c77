/*
 * Runs a caller's diagnostic block on the live connection while the repository pauses polling, and
 * wraps the outcome in a LiveDiagnosticResult. withAccess borrows the current transport from the
 * repository. It hands the block either the native link directly, or an ELM session built over a
 * bridge that records evidence tagged with the connection, drive and operation ids. withElmSession
 * narrows this to ELM sessions only, turning the native-link case into UnsupportedTransport
 * through a private sentinel exception. Cancellation is rethrown, and any other throwable becomes
 * Failed.
 */
package zenvolor.bt

import com.welrivex.dashobd.adapter.Elm327Adapter
import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.vehicle.VehicleProfile
import zenvolor.diagnostic.DiagnosticEvidenceRecorder
import zenvolor.obd.NativeLinkTransport
import java.util.concurrent.CancellationException

class LiveDiagnosticCoordinator(
    private val repository: ConnectionStateRepository,
    private val evidenceRecorder: DiagnosticEvidenceRecorder = DiagnosticEvidenceRecorder.noop(),
    private val connectionSessionId: () -> String? = { null },
    private val driveSessionId: () -> String? = { null },
    private val beginOperation: (String) -> String? = { null },
) {
    suspend fun <T> withAccess(
        vehicleProfile: VehicleProfile,
        block: suspend (LiveDiagnosticAccess) -> T,
    ): LiveDiagnosticResult<T> =
        try {
            // Obtained once before borrowing, so everything the bridge records during this call
            // shares one operation id; with the default hook it is null.
            val operationId = beginOperation("diagnostic")
            when (
                val borrowed = repository.withPollingPaused { borrow ->
                    val transport = borrow.transport
                    // Native link transports skip the ELM adapter and bridge entirely, and the
                    // block receives the link itself.
                    if (transport is NativeLinkTransport) {
                        block(LiveDiagnosticAccess.NativeLink(transport.link))
                    } else {
                        val adapter = Elm327Adapter(
                            ObdTransportDiagnosticBridge(
                                transport,
                                borrow.profile.transportType,
                                evidenceRecorder = evidenceRecorder,
                                connectionSessionId = connectionSessionId,
                                driveSessionId = driveSessionId,
                                operationId = operationId,
                            ),
                            borrow.profile,
                        )
                        block(
                            LiveDiagnosticAccess.ElmSession(
                                DiagnosticSession(
                                    adapter,
                                    vehicleProfile,
                                    borrow.responderEvidence,
                                    borrow.connectionSessionId,
                                    borrow.elmResponderEvidence,
                                    borrow.transportKind,
                                ),
                            ),
                        )
                    }
                }
            ) {
                // A borrow reported as Unavailable maps to a result with no value, kept separate
                // from Failed.
                BorrowResult.Unavailable -> LiveDiagnosticResult.Unavailable
                is BorrowResult.Success -> LiveDiagnosticResult.Success(borrowed.value)
            }
        } catch (cause: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of being caught by the
            // Throwable branch below and reported as Failed.
            throw cause
        } catch (cause: Throwable) {
            // The message falls back to the exception's class name, then to fixed text, when the
            // throwable carries no message.
            LiveDiagnosticResult.Failed(
                message = cause.message ?: cause::class.simpleName ?: "Diagnostic operation failed",
                cause = cause,
            )
        }

    suspend fun <T> withElmSession(
        vehicleProfile: VehicleProfile,
        block: suspend (DiagnosticSession) -> T,
    ): LiveDiagnosticResult<T> =
        when (val result = withAccess(vehicleProfile) { access ->
            when (access) {
                is LiveDiagnosticAccess.ElmSession -> block(access.session)
                is LiveDiagnosticAccess.NativeLink -> throw NativeTransportUnsupported
            }
        }) {
            LiveDiagnosticResult.Unavailable -> LiveDiagnosticResult.Unavailable
            is LiveDiagnosticResult.Failed -> {
                // The identity check against the sentinel separates the native-link refusal from
                // real exceptions thrown by the caller's block.
                if (result.cause === NativeTransportUnsupported) {
                    LiveDiagnosticResult.UnsupportedTransport
                } else {
                    result
                }
            }
            is LiveDiagnosticResult.Success -> result
            // Passed through unchanged so the when stays exhaustive over the sealed interface.
            LiveDiagnosticResult.UnsupportedTransport -> LiveDiagnosticResult.UnsupportedTransport
        }

    // Sentinel thrown when an ELM session is requested over a native link transport.
    private data object NativeTransportUnsupported : RuntimeException()
}
