/*
 * Handles each adapter capability profile from a flow. Under the binding's observation mutex, it
 * records the profile with the session's current ELM responder evidence and then forwards it to
 * the live queue.
 */
package zenvolor.telemetry

import com.welrivex.dashobd.adapter.AdapterCapabilityProfile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class AdapterObserver(
    private val binding: TelemetryRuntimeBinding,
    private val scope: CoroutineScope,
) : FlowCollector<AdapterCapabilityProfile?> {
    override suspend fun emit(value: AdapterCapabilityProfile?) {
        binding.observationMutex.withLock {
            binding.recorder.appStart()
            binding.recorder.adapter(value, binding.repository.sessionState.value.elmResponderEvidence)
            // A new adapter session flushes the live buffer first.
            if (value != null &&
                binding.liveAdapterSessionGeneration != value.sessionGeneration
            ) {
                runCatching { binding.live.flush(false) }
                // This is stored even when flush threw, because runCatching swallows the failure.
                // A null profile skips this block but is still recorded and queued.
                binding.liveAdapterSessionGeneration = value.sessionGeneration
            }
            runCatching { binding.liveQueue.adapter(value) }
        }
    }
}
