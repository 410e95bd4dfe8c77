/*
 * Runs one polling cycle's read for the connection repository. When the vehicle is flagged lost,
 * it first probes whether the vehicle answers; if not, it publishes a waiting state and backs off,
 * and if so, it clears the lost-vehicle bookkeeping held in the caller's Ref holders. It then
 * refreshes adapter voltage when due and picks one of three read paths: OEM live values over a
 * native link, a single-PID diagnostic read, or bounded Mode 01 batches. A null result means no
 * read happened this cycle.
 */
package zenvolor.bt

import zenvolor.diagnostic.layers.BmwEdiabasLiveReadResult
import zenvolor.obd.CatalogPid
import zenvolor.obd.ElmFrameParser
import zenvolor.obd.Mode01BatchReader
import zenvolor.obd.Mode01EvidenceCommit
import zenvolor.obd.NativeLinkTransport
import zenvolor.obd.ObdTransport
import zenvolor.obd.SaePidKnowledge
import zenvolor.obd.SaePollPlan
import zenvolor.bt.ConnectionStateRepository.Companion.ioDispatcher
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

internal suspend fun ConnectionStateRepository.regulatedRead(
    currentTransport: Ref.ObjectRef<ObdTransport>,
    vehicleLost: Ref.BooleanRef,
    epoch: Long,
    vehicleLostRetrySchedule: VehicleLostRetrySchedule,
    pidKnowledge: SaePidKnowledge?,
    consecutiveNoDataCycles: Ref.IntRef,
    publishedPolling: Ref.BooleanRef,
    slowDue: Boolean,
    pidsThisCycle: List<CatalogPid>,
    nativeAttemptedCommands: Ref.ObjectRef<Set<String>?>,
    readingSinglePid: Boolean,
    schedulerNowMs: Long,
    batchEvidenceCommit: Mode01EvidenceCommit,
    saePollPlan: SaePollPlan,
): Mode01BatchReader.ReadResult? {
    // Non-null only when the transport is a NativeLinkTransport, and this choice drives both the
    // wake probe and the read path below.
    val nativeLink = (currentTransport.element as? NativeLinkTransport)?.link
    if (vehicleLost.element) {
        readAdapterVoltage(currentTransport.element)?.let { _adapterVoltage.value = it }
        val vehicleAwake = if (nativeLink != null) {
            try {
                nativeLink.request(0x12, "3E", 3000L)
                true
            } catch (error: Exception) {
                // Only a failure whose message starts with "no response from" counts as a sleeping
                // vehicle; any other exception propagates to the caller.
                if (error.message?.startsWith("no response from", ignoreCase = true) == true) {
                    false
                } else {
                    throw error
                }
            }
        } else {
            val response = withContext(ioDispatcher) {
                currentTransport.element.transact("0100", 3000L)
            }
            emitLiveExchange(
                request = "0100",
                response = response,
                ok = true,
                errorClass = "vehicle_wake_sentinel",
                durationMs = null,
            )
            // The vehicle counts as awake only if the parsed payload has at least four bytes; a
            // null parse counts as asleep.
            val payload = ElmFrameParser.mode01Payload(response, 0x00)
            payload != null && payload.size >= 4
        }
        if (!vehicleAwake) {
            publishStateIfCurrent(
                epoch,
                ConnectionState.VehicleLost("Adapter connected; waiting for vehicle ECU to wake"),
            )
            // Waiting out the schedule's next delay before returning null spaces out the wake
            // probes across the caller's cycles.
            delay(vehicleLostRetrySchedule.nextDelayMs())
            return null
        }
        // Once the vehicle answers, the shared counters and flags are reset so polling resumes as
        // a fresh acquisition.
        resetAcquisitionPolicyState(pidKnowledge)
        vehicleLost.element = false
        vehicleLostRetrySchedule.reset()
        consecutiveNoDataCycles.element = 0
        // Cleared so the caller treats polling as not yet published after recovery.
        publishedPolling.element = false
    }
    // Voltage is read only on the first poll cycle or when slow work is due, which keeps it out of
    // most cycles.
    if (pollCycle == 1 || slowDue) {
        readAdapterVoltage(currentTransport.element)?.let { _adapterVoltage.value = it }
    }
    return when {
        nativeLink != null -> {
            val runtime = bmwEdiabasRuntime()
            // Commands go into an insertion-ordered set, so a command shared by several PIDs is
            // requested once.
            val oemValues = when (val oemRead = runtime?.readLiveValues(pidsThisCycle.mapTo(linkedSetOf()) { it.command })) {
                is BmwEdiabasLiveReadResult.Completed -> {
                    nativeAttemptedCommands.element = oemRead.attemptedCommands
                    oemRead.values
                }
                BmwEdiabasLiveReadResult.Unavailable,
                null -> {
                    // Both an unavailable result and a missing runtime land here and yield no
                    // values.
                    recordBmwEdiabasLiveUnavailableOnce()
                    emptyMap()
                }
                // A lost native transport yields no OEM values for this cycle.
                BmwEdiabasLiveReadResult.TransportLost -> emptyMap()
            }
            // The OEM path records no exchanges in its result.
            Mode01BatchReader.ReadResult(values = oemValues, exchanges = emptyList())
        }
        // Deliberate probes are PIDs that are forced or that knowledge marks as not advertised;
        // with null knowledge only forced PIDs qualify.
        readingSinglePid -> Mode01BatchReader.readDisplayValuesWithDiagnostics(
            transport = currentTransport.element,
            pids = pidsThisCycle,
            singlePidOnly = true,
            pidKnowledge = pidKnowledge,
            deliberateProbePids = pidsThisCycle
                .filter { pid -> pid.forcePoll || pidKnowledge?.status(pid.pid)?.advertised == false }
                .mapTo(linkedSetOf()) { it.pid },
            cycleStartMs = schedulerNowMs,
            cadenceBudgetMs = pollIntervalMillis.coerceAtLeast(0L),
            truthTracker = pidPollTruthTracker,
            monotonicNowMs = ::monotonicNowMs,
            evidenceCommit = batchEvidenceCommit,
        )
        else -> {
            // Drops a PID only if it is forced, its command has an OEM mapping, and knowledge
            // marks it unadvertised; with null knowledge nothing is dropped.
            val authorizedBatchPids = pidsThisCycle.filter { pid ->
                !(pid.forcePoll &&
                    pid.command in genericToOemCommands &&
                    pidKnowledge?.status(pid.pid)?.advertised == false)
            }
            // Falls back to six PIDs per batch when there is no capability manager or budget.
            val batchSize = pollingCapabilityManager?.currentBudget()?.maxBatchSize ?: 6
            readBoundedMode01Batches(
                currentTransport.element,
                authorizedBatchPids,
                batchSize,
                pidKnowledge,
                saePollPlan,
                batchEvidenceCommit,
            )
        }
    }
}
