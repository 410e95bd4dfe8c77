/*
 * On each session state, under the shared observation mutex, it re-records the current adapter
 * profile with the new ELM responder evidence, pairing the two the same way AdapterObserver does.
 */
package zenvolor.telemetry

import zenvolor.bt.ConnectionStateRepository
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class SessionObserver(
    private val binding: TelemetryRuntimeBinding,
) : FlowCollector<ConnectionStateRepository.ConnectionSessionState> {
    override suspend fun emit(value: ConnectionStateRepository.ConnectionSessionState) {
        binding.observationMutex.withLock {
            binding.recorder.appStart()
            binding.recorder.adapter(binding.repository.adapterProfile.value, value.elmResponderEvidence)
        }
    }
}
