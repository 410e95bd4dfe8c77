/*
 * Handles each connection state by notifying the crash bridge. Under the shared observation mutex,
 * it then records the state with the adapter's transport type (null when no profile exists) and
 * whether the ELM evidence is CanMode01.
 */
package zenvolor.telemetry

import com.welrivex.dashobd.diagnostics.ElmResponderEvidence
import zenvolor.bt.ConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class ConnectionObserver(
    private val binding: TelemetryRuntimeBinding,
    private val scope: CoroutineScope,
) : FlowCollector<ConnectionState> {
    override suspend fun emit(value: ConnectionState) {
        CrashTelemetryBridge.observeConnection(value)
        binding.observationMutex.withLock {
            binding.recorder.appStart()
            binding.recorder.connection(
                value,
                binding.repository.adapterProfile.value?.transportType,
                binding.repository.sessionState.value.elmResponderEvidence is ElmResponderEvidence.CanMode01,
            )
            if (value is ConnectionState.Disconnected || value is ConnectionState.Error) {
                runCatching { binding.live.flush(false) }
            }
        }
        // The upload request is made after the mutex is released. It happens only for Disconnected
        // or Error, the same states that flushed the live buffer above.
        if (value is ConnectionState.Disconnected || value is ConnectionState.Error) {
            binding.requestUpload()
        }
    }
}
