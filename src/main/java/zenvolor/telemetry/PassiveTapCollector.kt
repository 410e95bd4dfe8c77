/*
 * Feeds each passive PID event from the Bluetooth tap into the binding's live telemetry, sending
 * observations and status updates to separate calls. Each event is handled under the binding's
 * observation mutex, so updates from this collector are serialized with any other holder of that
 * lock.
 */
package zenvolor.telemetry

import zenvolor.bt.PassivePidEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

internal class PassiveTapCollector(
    private val binding: TelemetryRuntimeBinding,
    private val scope: CoroutineScope,
) : FlowCollector<PassivePidEvent> {

    override suspend fun emit(value: PassivePidEvent) {
        // The lock is held for the whole dispatch, so a slow live update also delays the next
        // event, because emit suspends until it returns.
        binding.observationMutex.withLock {
            // A failure while handling one event is dropped so collection keeps going.
            runCatching {
                when (value) {
                    is PassivePidEvent.Observation -> {
                        binding.live.observe(
                            value.observation,
                            false,
                        )
                    }

                    is PassivePidEvent.Status -> {
                        binding.live.observeStatus(
                            value.status,
                            false,
                        )
                    }
                }
            }
        }
    }
}
