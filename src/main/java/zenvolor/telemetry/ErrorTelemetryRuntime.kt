package zenvolor.telemetry

import android.content.Context
import android.os.SystemClock
import java.time.Instant
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceAtMost

internal class ErrorTelemetryRuntime(
    private val context: Context,
    private val client: TelemetryClient,
    private val stateStore: TelemetryStateStore,
    private val monotonicMs: () -> Long = { SystemClock.elapsedRealtime() },
) {
    private val repetitions = ErrorRepetitionCounter(10_000L)
    private val crashStore = CrashEnvelopeStore(context)

    private fun authorized(): Boolean {
        val state = stateStore.read()
        // Every flag must hold. An unparseable or already-passed policy expiry counts as not
        // authorized.
        return state?.installationId != null && state.localNormalOptIn &&
            state.normalAuthorized && state.collectionEnabled && !state.localWithdrawal &&
            "internal_error" !in state.disabledCollectors && runCatching {
                Instant.parse(state.policyExpiresAt).isAfter(Instant.now())
            }.getOrDefault(false)
    }

    fun recover() {
        if (!authorized()) {
            // Disarmed whenever authorization is missing, so no crash is captured without consent.
            CrashTelemetryBridge.disarm()
            return
        }
        val state = stateStore.read()
        state?.policyExpiresAt?.let { expires ->
            runCatching { Instant.parse(expires).toEpochMilli() }.getOrNull()?.let { expiryMs ->
                CrashTelemetryBridge.arm(context, expiryMs)
                // The stored crash is cleared only after a successful enqueue, so a failed attempt
                // is retried on the next recover.
                crashStore.read()?.let { crash ->
                    if (enqueue(crash.event())) crashStore.clear()
                }
                stateStore.read()?.queueEvictedCount?.takeIf { it > 0 }?.let { evicted ->
                    val currentState = stateStore.read()
                    val retained = currentState?.pending ?: return@let
                    val bytes = retained.sumOf { it.body().size.toLong() }
                    // Report evictions only while the queue still has room for another chunk.
                    if (retained.size < 32 && bytes < 2_093_056L) {
                        // At most 32 evictions are reported per recovery. For example, 50 evicted
                        // reports 32 and leaves 18 for later.
                        val coalesced = evicted.coerceAtMost(32)
                        if (enqueue(LowVolumeEvent.InternalError(7, 5, 5, "warning", false, occurrenceCount = coalesced, queueEvictedChunkCount = coalesced))) {
                            // Re-reads the state so the subtraction applies to the latest stored
                            // count. The result never goes below 0.
                            stateStore.read()?.let { committed ->
                                stateStore.write(committed.copy(queueEvictedCount = (committed.queueEvictedCount - coalesced).coerceAtLeast(0)))
                            }
                        }
                    }
                }
            }
        }
    }

    fun recordFailure(code: Int, component: Int, phase: Int) {
        // Anything outside codes 4 to 6 or ranges 1..5 is silently dropped.
        if (!authorized() || code !in setOf(4, 5, 6) || component !in 1..5 || phase !in 1..5) return
        val count = repetitions.record(code, monotonicMs())
        // Report the first occurrence and then every power of two.
        if (count == 1 || count and (count - 1) == 0) {
            // Counts 1, 2, 4 and 8 are reported, but 3, 5 and 6 are not. Code 6 also passes the
            // count as logger drops.
            enqueue(ErrorTelemetry.nonfatal(code, component, phase, count, if (code == 6) count else 0))
        }
    }

    // Any exception from queueing becomes false instead of propagating.
    private fun enqueue(event: LowVolumeEvent.InternalError): Boolean = runCatching {
        client.queueLowVolumeChunk(
            sessionId = TelemetryWire.id(),
            sequence = 0,
            bootId = 0L,
            events = listOf(event),
        )
        true
    }.getOrDefault(false)
}
