package zenvolor.logging

import android.util.Log
import zenvolor.account.AccountRuntime
import zenvolor.account.AccountRuntimeHolder
import zenvolor.db.AppDatabase
import zenvolor.db.RoomLongTermLogRepository
import zenvolor.entitlement.ZenvoLorFeature
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object LongTermLogServiceHolder {
    private data class Binding(
        val runtime: AccountRuntime,
        val scope: CoroutineScope,
        val owner: LongTermLogProcessOwner,
        val observer: Job,
    )

    private var binding: Binding? = null

    private val serviceOwner = AccountRuntimeHolder.gateBoundService { accountGate ->
        LongTermLogService(accountGate, RoomLongTermLogRepository(AppDatabase.getDb().longTermLogDao(), accountGate))
    }

    /**
     * Number of stored long-term log entries. Refreshed after every entry start and
     * successful entry close.
     */
    private val _sessionCount = MutableStateFlow(0)
    val sessionCount: StateFlow<Int> = _sessionCount.asStateFlow()

    val service: LongTermLogService
        get() = serviceOwner.value
    private val noResult = MutableStateFlow<LongTermLogResult>(LongTermLogResult.Updated)
    val lastResult get() = synchronized(this) {
        // With no binding, this returns a flow that always holds Updated.
        binding?.owner?.lastResult ?: noResult.asStateFlow()
    }

    /**
     * Returns the binding for the current account runtime, creating one when long-term
     * logging is allowed. The binding is dropped once the runtime's commercial access ends.
     */
    @Synchronized
    private fun ownerForStart(): Binding? {
        val current = AccountRuntimeHolder.current() ?: return null
        if (!current.gatekeeper.isAllowed(ZenvoLorFeature.LONG_TERM_LOGGING)) return null
        val existing = binding
        // Reuse the binding only while the runtime is the same instance; a new runtime gets a
        // fresh scope, owner and access observer.
        if (existing != null && existing.runtime === current) return existing
        // SupervisorJob keeps one failed launch from cancelling the scope's other jobs.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val created = LongTermLogProcessOwner(service, scope)
        val observer = current.observeCommercialAccess(
            onChanged = { created.onAccessChanged() },
            onEnded = {
                runBlocking { created.retire() }
                synchronized(this) { if (binding?.runtime === current) binding = null }
            },
        )
        return Binding(current, scope, created, observer).also { binding = it }
    }

    /**
     * Starts a long-term log entry off the main thread and invokes [onStarted] on the main
     * thread with the new entry id. [onStarted] receives `null` when logging is unavailable,
     * when the start produced no `EntryStarted`, or when the entry is no longer the active one.
     */
    fun startEntryAsync(
        sessionId: String,
        vehicleProfileId: String,
        adapterProfileId: String,
        isMotorcycleBeta: Boolean = false,
        onStarted: (entryId: String?) -> Unit = {},
    ) {
        val owned = ownerForStart()
        if (owned == null) {
            onStarted(null)
            return
        }
        val result = owned.owner.start(
            sessionId,
            vehicleProfileId,
            adapterProfileId,
            isMotorcycleBeta,
        )
        owned.scope.launch {
            val entryId = (result.await() as? LongTermLogResult.EntryStarted)?.entryId
            withContext(Dispatchers.Main) {
                // The count refreshes even when no entry id comes back.
                onEntryStarted()
                // The id is passed only if it is still the owner's active entry; if another entry
                // is now active, the callback gets null.
                onStarted(entryId?.takeIf { owned.owner.activeEntry() == it })
            }
        }
    }

    fun onEntryStarted() {
        _sessionCount.value = service.all.size
    }

    fun onEntryClosed() {
        _sessionCount.value = service.all.size
    }

    @Synchronized
    internal fun captureObservationSink(entryId: String?): LongTermObservationSink? {
        val current = binding ?: return null
        // A binding left from an earlier runtime yields no sink.
        return if (current.runtime === AccountRuntimeHolder.current()) {
            current.owner.captureSink(entryId)
        } else {
            null
        }
    }

    /** Adds a batch of samples to the current capture sink, if there is one. */
    fun bufferSamples(samples: List<LoggedSignalSample>) {
        // The sink is taken under the lock and written to outside it; empty batches are skipped.
        val sink = synchronized(this) { binding?.owner?.captureSink() }
        if (samples.isNotEmpty() && sink != null) {
            sink.add(samples)
        }
    }

    internal suspend fun bufferedSampleCount(): Int = synchronized(this) { binding?.owner?.bufferedCount() ?: 0 }

    /** Closes the current capture, if any, and waits for the close to finish. */
    internal suspend fun resetBuffer() {
        // The owner is read under the lock, but the await happens outside it because a suspension
        // point cannot sit inside synchronized.
        synchronized(this) { binding?.owner }?.close()?.await()
    }

    fun flushBuffer() { synchronized(this) { binding?.owner }?.flush() }

    /**
     * Closes the active entry with the given trigger snapshot (active/pending DTCs and
     * MIL state) and refreshes [sessionCount] on the main thread once the close succeeds.
     */
    fun closeEntryAsync(
        activeDtcs: List<String> = emptyList(),
        pendingDtcs: List<String> = emptyList(),
        milOn: Boolean = false,
    ) {
        // With no binding, nothing is closed and the count is left as is.
        val owned = synchronized(this) { binding } ?: return
        val result = owned.owner.close(activeDtcs, pendingDtcs, milOn)
        owned.scope.launch {
            when (val closed = result.await()) {
                LongTermLogResult.Updated -> withContext(Dispatchers.Main) { onEntryClosed() }
                is LongTermLogResult.Failed ->
                    // A failed close keeps the entry for later close recovery.
                    Log.w("ZenvoLor", "Long-term entry retained for close recovery: ${closed.message}")
                else -> Unit
            }
        }
    }
}
