/*
 * Binds to an Android service in the app's own package and runs EDIABAS host requests over
 * Messenger IPC, first checking ReadOnly and ApprovedDestructive jobs with CommandFirewall. Each
 * execute call registers an ExecutionRecord tied to a snapshot of the current remote Messenger,
 * its binder and a channel epoch. Every connect, disconnect, binding death, bind, unbind or
 * invalidation raises that epoch, so replies tied to an older snapshot become HostUnavailable.
 * While a request runs, the host can ask for telegram exchanges through a shared session
 * messenger; these run as tracked coroutines and are cancelled whenever the execution ends early.
 * If any such callback reports POST_DISPATCH_CLOSED, the result becomes OutcomeUnknown and the
 * channel is torn down. channelStateLock guards remote, bound and channelEpoch, and each record's
 * gate keeps its state change ordered against the start of new callbacks.
 */
package zenvolor.ediabas.host

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Messenger

import com.welrivex.dashobd.layers.CommandFirewall
import com.welrivex.dashobd.layers.FinalPhysicalRequest
import com.welrivex.dashobd.layers.SmokePolicy
import com.welrivex.dashobd.layers.SmokePolicyMode

import zenvolor.diagnostic.ProductionDiagnosticExecutionPolicy

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * timeoutMillis and firstJobTimeoutMillis only seed SessionScopedEdiabasTiming. The default
 * callbackScope runs callback coroutines on the main thread under a SupervisorJob, so one failing
 * callback does not cancel its siblings. beforeNormalExecutionCompletion runs just before
 * completeNormalExecution, and only for a reply on the current channel that is not OutcomeUnknown.
 */
class InternalEdiabasHostBinding(
    private val context: Context,
    telegramExchange: EdiabasTelegramExchange? = null,
    internal val timeoutMillis: Long = OUTER_IPC_DEADLINE_MILLIS,
    firstJobTimeoutMillis: Long =
        FIRST_JOB_OUTER_IPC_DEADLINE_MILLIS,
    private val callbackScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate),
    private val commandPolicy: SmokePolicy = ProductionDiagnosticExecutionPolicy.currentPolicy(),
    private val useSyntheticManagedHostForTest: Boolean = false,
    private val beforeNormalExecutionCompletion: () -> Unit = {},
) : EdiabasHostBinding {
    // Identifies one telegram callback. The same correlationId under another execution, session or
    // generation is a different key. A repeated key replaces the map entry without cancelling the
    // earlier job.
    private data class CallbackKey(
        val executionId: Long,
        val correlationId: Long,
        val sessionId: String,
        val generation: Long,
    )

    // Keeps the request next to its coroutine, so cancellation can both notify
    // telegramCallback.cancel(request) and cancel the job.
    private data class TrackedCallback(
        val request: EdiabasTelegramCallbackRequest,
        val job: Job,
    )

    // Captured under channelStateLock when an execution is created. isCurrent treats it as live
    // only while both the epoch and the binder still match.
    internal data class ChannelSnapshot(
        val host: Messenger,
        val binder: IBinder,
        val epoch: Long,
    )

    // A record leaves ACTIVE only through compareAndSet, so exactly one of normal completion or
    // cancellation wins. The loser sees a failed swap.
    internal enum class ExecutionState {
        ACTIVE,
        CANCELLED,
        COMPLETED,
    }

    internal class ExecutionRecord(
        val id: Long,
        val channel: ChannelSnapshot,
        val reply: CompletableDeferred<EdiabasHostResult>,
    ) {
        /**
         * Assigned inside channelStateLock before the record is put into executions, so the
         * cancellation paths, which find records through that map, can read it. Cancellation
         * messages carry it so the ack (205) reaches this record's handler.
         */
        lateinit var replyMessenger: Messenger
        /**
         * Held while the state is checked and callbacks are registered or listed. A callback
         * therefore either sees ACTIVE and is listed by a later cancellation, or is refused.
         */
        val gate = Any()
        val state = AtomicReference(ExecutionState.ACTIVE)
        /**
         * Completed by a 205 message with this record's id. cancelExecutionBody waits on it
         * briefly.
         */
        val cancelAck = CompletableDeferred<Unit>()
    }

    // Read without a lock. Listener methods are called only after channelStateLock has been
    // released.
    private var listener: EdiabasHostBindingListener? = null
    private var remote: Messenger? = null
    private val channelStateLock = Any()

    // Raised on every channel change. Comparing epochs is what marks older ExecutionRecords as
    // stale, even when the same remote is reused.
    private var channelEpoch: Long = 0
    // Tracks whether unbindService is still owed. It is cleared by binding death, unbind and
    // invalidateChannel so unbindService is not repeated.
    private var bound = false
    // Null when no exchange was given. Callbacks then answer TRANSPORT_BRIDGE_NOT_BOUND, and
    // cancellation falls back to PRE_DISPATCH in the places that supply a default.
    internal val telegramCallback = telegramExchange?.let {
        EdiabasTelegramCallbackEndpoint(it)
    }
    private val callbackJobs = ConcurrentHashMap<CallbackKey, TrackedCallback>()
    // Reserved from the context on first use, so ids are drawn only once execute reaches a
    // connected host.
    private val executionIds by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        DurableExecutionIdRange.reserve(context)
    }
    private val executions = ConcurrentHashMap<Long, ExecutionRecord>()
    // Cleared on every bind, unbind, connection change and invalidation, so per-session deadline
    // state never outlives a channel.
    private val sessionTiming = SessionScopedEdiabasTiming(
        firstJobTimeoutMillis,
        timeoutMillis,
    )
    // One messenger shared by all executions. With activeExecutionOnly set, it accepts callbacks
    // only for a registered execution whose channel is still current.
    private val sessionCallbackMessenger by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
        createSessionCallbackMessenger(activeExecutionOnly = true)
    }

    private val connection = object : ServiceConnection {
        // The snapshot of active executions and the epoch bump happen under the lock together.
        // Records created before a reconnect are then both cancelled and stale. Their remote
        // cancellations go to the host saved in each record, not the new one.
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            sessionTiming.clear()
            val activeExecutions: List<ExecutionRecord>
            synchronized(channelStateLock) {
                activeExecutions = executions.values.toList()
                remote = Messenger(service)
                channelEpoch += 1
            }
            // Fire-and-forget: cancellation acks are not awaited here, and dispositions are
            // discarded.
            cancelExecutionsFailClosed(activeExecutions, sendRemoteCancellation = true)
            listener?.onConnected()
        }

        // No remote cancellation is sent because the host process is gone. bound stays true, so a
        // later unbind still calls unbindService.
        override fun onServiceDisconnected(name: ComponentName) {
            sessionTiming.clear()
            val activeExecutions: List<ExecutionRecord>
            synchronized(channelStateLock) {
                activeExecutions = executions.values.toList()
                remote = null
                channelEpoch += 1
            }
            cancelExecutionsFailClosed(activeExecutions, sendRemoteCancellation = false)
            listener?.onDisconnected()
        }

        // Unlike a plain disconnect, this also clears bound, so a later unbind skips unbindService
        // for the dead binding.
        override fun onBindingDied(name: ComponentName) {
            sessionTiming.clear()
            val activeExecutions: List<ExecutionRecord>
            synchronized(channelStateLock) {
                activeExecutions = executions.values.toList()
                remote = null; bound = false
                channelEpoch += 1
            }
            cancelExecutionsFailClosed(activeExecutions, sendRemoteCancellation = false)
            listener?.onBindingDied()
        }
    }

    override fun setListener(listener: EdiabasHostBindingListener) {
        this.listener = listener
    }

    // Bumps the epoch and cancels in-flight executions before binding, even if a remote is already
    // connected. remote is left as is, so new executions can still use it under the new epoch.
    override fun bind(): Boolean {
        sessionTiming.clear()
        val intent = Intent(ACTION_BIND)
            .setComponent(ComponentName(context.packageName, SERVICE_CLASS))
        if (useSyntheticManagedHostForTest) {
            intent.putExtra(HOST_SYNTHETIC_TEST_EXTRA, true)
        }
        val activeExecutions = synchronized(channelStateLock) {
            channelEpoch += 1
            executions.values.toList()
        }
        cancelExecutionsFailClosed(activeExecutions, sendRemoteCancellation = true)
        // bound mirrors bindService's return value. When it is false, no connection callback is
        // expected and unbind will not call unbindService.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE)
            .also { synchronized(channelStateLock) { bound = it } }
    }

    override val isConnected: Boolean get() = synchronized(channelStateLock) { remote != null }

    override suspend fun execute(
        request: EdiabasHostRequest,
    ): EdiabasHostResult {
        // Only ReadOnly and ApprovedDestructive jobs go through the firewall. Every other request
        // type skips it.
        val finalJob = when (request) {
            is EdiabasHostRequest.ReadOnly ->
                FinalPhysicalRequest.EdiabasJob(request.sgbd, request.job, request.arguments)
            is EdiabasHostRequest.ApprovedDestructive ->
                FinalPhysicalRequest.EdiabasJob(request.sgbd, request.job, request.arguments)
            else -> null
        }
        if (finalJob != null) {
            val decision = CommandFirewall.evaluate(finalJob, commandPolicy)
            if (!decision.allowed) {
                return EdiabasHostResult.Rejected(
                    EdiabasHostErrorCode.COMMAND_DENIED,
                    "${decision.reason.name}: final EDIABAS job binding is not authorized.",
                )
            }
        }

        val reply = CompletableDeferred<EdiabasHostResult>()
        // The return inside synchronized leaves execute directly and releases the lock, so no
        // record or id is created when no host is connected.
        val execution = synchronized(channelStateLock) {
            val host = remote ?: return EdiabasHostResult.HostUnavailable(
                EdiabasHostClientState.DISCONNECTED,
            )
            ExecutionRecord(
                id = executionIds.next(),
                channel = ChannelSnapshot(host, host.binder, channelEpoch),
                reply = reply,
            ).also {
                it.replyMessenger =
                    createReplyMessenger(reply = reply, execution = it)
                executions[it.id] = it
            }
        }
        val channel = execution.channel
        try {
            // A failing send, such as a dead binder, is caught below. It becomes IPC_FAILURE on
            // the current channel, or HostUnavailable otherwise.
            channel.host.send(EdiabasIpc.message(
                request,
                execution.replyMessenger,
                sessionCallbackMessenger,
                execution.id,
            ))
            // The deadline comes from sessionTiming, which uses firstJobTimeoutMillis or
            // timeoutMillis depending on the session's state. Defaults are 30 000 ms and 10 000
            // ms.
            val requestTimeout = sessionTiming.deadlineFor(request)
            val response = withTimeoutOrNull(requestTimeout) { reply.await() }
            if (response == null) {
                // This may wait up to 250 ms for the host's ack and may itself invalidate the
                // channel. That is why sameChannel is read only afterwards.
                val disposition = cancelExecution(execution, sendRemoteCancellation = true)
                val sameChannel = isCurrent(channel)
                // Session-bound jobs can have touched the vehicle. Only these can yield
                // OutcomeUnknown, carrying the session generation.
                val result = if (request is EdiabasHostRequest.ReadOnly ||
                    request is EdiabasHostRequest.ApprovedDestructive
                ) {
                    val session =
                        (request as EdiabasHostSessionRequest).session
                    // POST_DISPATCH_CLOSED means at least one telegram callback reached the
                    // transport. The outcome cannot be known, so the channel is also dropped.
                    if (disposition ==
                        EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED
                    ) {
                        if (sameChannel) invalidateChannel(channel)
                        EdiabasHostResult.OutcomeUnknown(
                            session.generation,
                            "EDIABAS execution reached the wire before the host reply timed out.",
                        )
                    } else {
                        EdiabasHostResult.Rejected(
                            EdiabasHostErrorCode.IPC_TIMEOUT,
                            "EDIABAS host timed out before a final physical request was dispatched.",
                        )
                    }
                } else {
                    EdiabasHostResult.Rejected(
                        EdiabasHostErrorCode.IPC_TIMEOUT,
                        "EDIABAS host did not reply before timeout.",
                    )
                }
                executions.remove(execution.id, execution)
                // OutcomeUnknown survives a channel change because the job may have run. A plain
                // timeout on a stale channel is reported as HostUnavailable instead.
                return if (sameChannel || result is EdiabasHostResult.OutcomeUnknown) {
                    result
                } else {
                    EdiabasHostResult.HostUnavailable(EdiabasHostClientState.DISCONNECTED)
                }
            }
            // A reply that arrives after the channel moved on is not trusted. Local callbacks are
            // cancelled without messaging the old host.
            if (!isCurrent(channel)) {
                cancelExecution(execution, sendRemoteCancellation = false)
                executions.remove(execution.id, execution)
                return EdiabasHostResult.HostUnavailable(EdiabasHostClientState.DISCONNECTED)
            }
            // A host-reported OutcomeUnknown gets the same handling as a timed-out dispatch:
            // remote cancel, channel invalidation, and the response is passed through.
            if (response is EdiabasHostResult.OutcomeUnknown) {
                cancelExecution(execution, sendRemoteCancellation = true)
                invalidateChannel(channel)
                executions.remove(execution.id, execution)
                return response
            }
            beforeNormalExecutionCompletion()
            // Null here means the channel changed or a cancellation already claimed the record, so
            // the reply is discarded.
            val completionDisposition = completeNormalExecution(execution)
            if (completionDisposition == null) {
                executions.remove(execution.id, execution)
                return EdiabasHostResult.HostUnavailable(
                    EdiabasHostClientState.DISCONNECTED,
                )
            }
            // A callback still running when the host answered means the reply may not reflect the
            // exchange on the wire. Session-less requests report generation -1.
            if (completionDisposition ==
                EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED
            ) {
                invalidateChannel(channel)
                executions.remove(execution.id, execution)
                val session = (request as? EdiabasHostSessionRequest)?.session
                return EdiabasHostResult.OutcomeUnknown(
                    session?.generation ?: -1L,
                    "The host completed while a dispatched callback was still active.",
                )
            }
            // Session timing changes only after a normal completion on the current channel. Open
            // counts only if the host returned Accepted.
            when (request) {
                is EdiabasHostRequest.Open -> {
                    if (response == EdiabasHostResult.Accepted) {
                        sessionTiming.opened(request.session)
                    }
                }
                is EdiabasHostRequest.ReadOnly,
                is EdiabasHostRequest.ApprovedDestructive,
                    -> sessionTiming.terminalCompleted(request)
                is EdiabasHostRequest.Close -> sessionTiming.closed(request.session)
                else -> Unit
            }
            executions.remove(execution.id, execution)
            return response
        }
        catch (cancellation: CancellationException) {
            val disposition = cancelExecution(execution, sendRemoteCancellation = true)
            if (disposition == EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED) {
                invalidateChannel(channel)
            }
            executions.remove(execution.id, execution)
            throw cancellation
        }
        catch (error: Exception) {
            cancelExecution(execution, sendRemoteCancellation = true)
            executions.remove(execution.id, execution)
            // Falls back to the class name when the exception has no message.
            val message = error.message ?: error.javaClass.simpleName
            return if (isCurrent(channel)) {
                EdiabasHostResult.Rejected(EdiabasHostErrorCode.IPC_FAILURE, message)
            } else {
                EdiabasHostResult.HostUnavailable(EdiabasHostClientState.DISCONNECTED)
            }
        }
    }

    private fun createReplyMessenger(
        reply: CompletableDeferred<EdiabasHostResult>,
    ) = createSessionCallbackMessenger(activeExecutionOnly = false)

    // Handler on the main looper. Only messages whose execution id matches this record act;
    // anything else is consumed silently. complete is first-wins, so a duplicate 100 message
    // cannot change a delivered result.
    private fun createReplyMessenger(
        reply: CompletableDeferred<EdiabasHostResult>,
        execution: ExecutionRecord?,
    ) = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            // 100: execution result, 205: execution cancellation acknowledgement.
            if (message.what == 100 &&
                execution != null &&
                EdiabasIpc.executionId(message.data) == execution.id
            ) reply.complete(EdiabasIpc.result(message.data))
            else if (message.what == 205 &&
                execution != null &&
                EdiabasIpc.executionId(message.data) == execution.id
            ) {
                execution.cancelAck.complete(Unit)
            }
            true
        },
    )

    // Handles host-initiated telegram work: 200 starts a callback exchange and 202 cancels one.
    // Every message is consumed.
    private fun createSessionCallbackMessenger(
        activeExecutionOnly: Boolean,
    ) = Messenger(
        Handler(Looper.getMainLooper()) { message ->
            when (message.what) {
                // Telegram callback request.
                200 -> {
                    // A payload that does not parse, or a message with no replyTo, is dropped
                    // without an answer.
                    val request =
                        EdiabasIpc.telegramRequest(message.data)
                    val replyTo = message.replyTo
                    if (request != null && replyTo != null) {
                        // Callbacks for unknown ids or for executions on a stale channel are not
                        // matched to a record.
                        val execution = executions[request.executionId]
                            ?.takeIf { isCurrent(it.channel) }
                        val accepted = if (activeExecutionOnly) {
                            execution?.let { active ->
                                startTrackedCallback(request, replyTo, active)
                            } == true
                        } else {
                            startTrackedCallback(request, replyTo, null)
                        }
                        // Refused callbacks are answered with TRANSPORT_EXCHANGE_FAILED so the
                        // host does not wait for them. Send errors are swallowed.
                        if (!accepted) {
                            runCatching {
                                replyTo.send(EdiabasIpc.telegramResponse(
                                    EdiabasTelegramCallbackResponse(
                                        request.correlationId,
                                        request.session,
                                        succeeded = false,
                                        failure = EdiabasTelegramFailure.TRANSPORT_EXCHANGE_FAILED,
                                    ),
                                    request.executionId,
                                ))
                            }
                        }
                    }
                }
                // Telegram callback cancellation.
                202 -> {
                    val request =
                        EdiabasIpc.telegramCancellation(message.data)
                    val replyTo = message.replyTo
                    if (request != null && replyTo != null) {
                        // The lookup runs on the handler thread. The reply is launched because
                        // cancelTrackedCallback suspends while joining the job.
                        val active = executions[request.executionId]
                            ?.takeIf { isCurrent(it.channel) }
                        callbackScope.launch {
                            // An unknown or stale execution is answered with POST_DISPATCH_CLOSED
                            // without touching callbackJobs.
                            if (activeExecutionOnly && active == null) {
                                runCatching {
                                    replyTo.send(EdiabasIpc.telegramCancellationAck(
                                        request,
                                        EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED,
                                    ))
                                }
                            } else {
                                val disposition = cancelTrackedCallback(request)
                                runCatching { replyTo.send(EdiabasIpc.telegramCancellationAck(request, disposition)) }
                            }
                        }
                    }
                }
            }
            true
        },
    )

    // Runs the exchange on Dispatchers.IO and always answers. A missing telegramCallback yields a
    // TRANSPORT_BRIDGE_NOT_BOUND failure, and send errors are swallowed.
    private suspend fun handleTelegramCallback(
        request: EdiabasTelegramCallbackRequest,
        replyTo: Messenger,
    ) {
        val response =
            withContext(Dispatchers.IO) { telegramCallback?.handle(request) } ?: EdiabasTelegramCallbackResponse(
                request.correlationId,
                request.session,
                succeeded = false,
                failure = EdiabasTelegramFailure.TRANSPORT_BRIDGE_NOT_BOUND,
            )
        runCatching {
            replyTo.send(EdiabasIpc.telegramResponse(
                response,
                request.executionId,
            ))
        }
    }

    // The job is created LAZY so it starts only after it is in callbackJobs. For a real execution,
    // the state check and registration sit under the gate, so a concurrent cancellation either
    // lists this job or makes this call return false. A refused job is cancelled before it ever
    // runs.
    private fun startTrackedCallback(
        request: EdiabasTelegramCallbackRequest,
        replyTo: Messenger,
        execution: ExecutionRecord?,
    ): Boolean {
        val key = key(request)
        val job = callbackScope.launch(start = CoroutineStart.LAZY) {
            handleTelegramCallback(request, replyTo)
        }
        val tracked = TrackedCallback(request, job)
        if (execution == null) {
            callbackJobs[key] = tracked
            job.start()
            return true
        }
        synchronized(execution.gate) {
            if (execution.state.get() != ExecutionState.ACTIVE) {
                job.cancel()
                return false
            }
            callbackJobs[key] = tracked
            job.start()
            return true
        }
    }

    // Asks the exchange for a disposition before cancelling and joining the job, then drops the
    // key. Without an exchange, the answer is PRE_DISPATCH.
    internal suspend fun cancelTrackedCallback(
        request: EdiabasTelegramCallbackRequest,
    ): EdiabasTelegramCancellationDisposition = withContext(NonCancellable) {
        val target = callbackJobs[key(request)]
        val disposition = telegramCallback?.cancel(request)
            ?: EdiabasTelegramCancellationDisposition.PRE_DISPATCH
        target?.job?.cancelAndJoin()
        callbackJobs.remove(key(request))
        disposition
    }

    // Folds dispositions so that one POST_DISPATCH_CLOSED wins. For example, PRE, POST, PRE yields
    // POST; no tracked callbacks yields PRE_DISPATCH.
    internal suspend fun cancelTrackedCallbacks(
        executionId: Long,
    ): EdiabasTelegramCancellationDisposition = withContext(NonCancellable) {
        val tracked = callbackJobs.values.filter { it.request.executionId == executionId }
        val disposition = tracked.fold(
            EdiabasTelegramCancellationDisposition.PRE_DISPATCH,
        ) { current, item ->
            val next = telegramCallback?.cancel(item.request)
            item.job.cancel()
            if (next == EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED) {
                next
            } else {
                current
            }
        }
        tracked.map { it.job }.joinAll()
        tracked.forEach { callbackJobs.remove(key(it.request)) }
        disposition
    }

    // Locks are taken in the order channelStateLock, then gate. The record is marked COMPLETED
    // only while its channel is still current. Callbacks that already finished are skipped in the
    // fold but still joined and removed. completeExecution is reported only after every listed job
    // has ended.
    private suspend fun completeNormalExecution(
        execution: ExecutionRecord,
    ): EdiabasTelegramCancellationDisposition? = withContext(NonCancellable) {
        val tracked = synchronized(channelStateLock) {
            if (channelEpoch != execution.channel.epoch ||
                remote?.binder != execution.channel.binder
            ) return@withContext null
            synchronized(execution.gate) {
                if (!execution.state.compareAndSet(
                        ExecutionState.ACTIVE,
                        ExecutionState.COMPLETED,
                    )
                ) return@withContext null
                callbackJobs.entries
                    .filter { it.value.request.executionId == execution.id }
                    .map { it.key to it.value }
            }
        }
        val disposition = tracked
            .filterNot { (_, callback) -> callback.job.isCompleted }
            .fold(
                EdiabasTelegramCancellationDisposition.PRE_DISPATCH,
            ) { current, (_, callback) ->
                val next = telegramCallback?.cancel(callback.request)
                callback.job.cancel()
                if (next == EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED) {
                    next
                } else {
                    current
                }
            }
        tracked.map { it.second.job }.joinAll()
        // Removing by key and value leaves alone a newer entry that reused the same key.
        tracked.forEach { (key, callback) -> callbackJobs.remove(key, callback) }
        telegramCallback?.completeExecution(execution.id)
        disposition
    }

    // NonCancellable lets the ack wait and job cancellation finish even when the caller's
    // coroutine is already cancelled.
    private suspend fun cancelExecution(
        execution: ExecutionRecord,
        sendRemoteCancellation: Boolean,
    ): EdiabasTelegramCancellationDisposition = withContext(
        NonCancellable,
    ) {
        cancelExecutionBody(execution, sendRemoteCancellation)
    }

    private suspend fun cancelExecutionBody(
        execution: ExecutionRecord,
        sendRemoteCancellation: Boolean,
    ): EdiabasTelegramCancellationDisposition {
        // The compareAndSet result is ignored. Callbacks are listed and cancelled even if the
        // record was already COMPLETED or CANCELLED.
        val tracked = synchronized(execution.gate) {
            execution.state.compareAndSet(
                ExecutionState.ACTIVE,
                ExecutionState.CANCELLED,
            )
            callbackJobs.entries
                .filter { it.value.request.executionId == execution.id }
                .map { it.key to it.value }
        }
        if (sendRemoteCancellation) {
            runCatching {
                // Sent to the host in the record's snapshot, with the record's reply messenger, so
                // the 205 ack completes cancelAck.
                execution.channel.host.send(
                    EdiabasIpc.executionCancellation(
                        execution.id,
                        execution.replyMessenger,
                    ),
                )
            }
            val acknowledged = withTimeoutOrNull(
                EXECUTION_CANCEL_ACK_BUDGET_MILLIS,
            ) {
                execution.cancelAck.await()
            } != null
            // A host that does not ack within 250 ms is dropped. invalidateChannel ignores this if
            // the snapshot is already stale.
            if (!acknowledged) invalidateChannel(execution.channel)
        }
        val disposition = tracked.fold(
            EdiabasTelegramCancellationDisposition.PRE_DISPATCH,
        ) { current, (_, callback) ->
            val next = telegramCallback?.cancel(callback.request)
            callback.job.cancel()
            if (next == EdiabasTelegramCancellationDisposition.POST_DISPATCH_CLOSED) {
                next
            } else {
                current
            }
        }
        // Does not wait for the jobs. completeExecution is reported asynchronously once they end.
        completeExecutionAfterJobs(execution.id, tracked)
        return disposition
    }

    // Non-suspending variant for channel changes: it sends cancellations without waiting for acks
    // and ignores dispositions. Each record is removed from executions right away.
    private fun cancelExecutionsFailClosed(
        activeExecutions: List<ExecutionRecord>,
        sendRemoteCancellation: Boolean,
    ) {
        activeExecutions.forEach { execution ->
            val tracked = synchronized(execution.gate) {
                execution.state.compareAndSet(
                    ExecutionState.ACTIVE,
                    ExecutionState.CANCELLED,
                )
                callbackJobs.entries
                    .filter { it.value.request.executionId == execution.id }
                    .map { it.key to it.value }
            }
            if (sendRemoteCancellation) {
                runCatching {
                    execution.channel.host.send(
                        EdiabasIpc.executionCancellation(
                            execution.id,
                            execution.replyMessenger,
                        ),
                    )
                }
            }
            tracked.forEach { (_, callback) ->
                telegramCallback?.cancel(callback.request)
                callback.job.cancel()
            }
            completeExecutionAfterJobs(execution.id, tracked)
            executions.remove(execution.id, execution)
        }
        // Callbacks registered with execution id 0 belong to no ExecutionRecord, so they are
        // cancelled here on every channel change.
        callbackJobs.entries
            .map { it.key to it.value }
            .filter { it.second.request.executionId == 0L }
            .groupBy { it.second.request.executionId }
            .forEach { (executionId, tracked) ->
                tracked.forEach { (_, callback) ->
                    telegramCallback?.cancel(callback.request)
                    callback.job.cancel()
                }
                completeExecutionAfterJobs(executionId, tracked)
            }
    }

    // Reports completeExecution once the last job ends. For example, with two tracked jobs the
    // counter goes 2, 1, 0, and only the second finisher reports. With none, it reports at once.
    // invokeOnCompletion also fires for jobs that have already finished.
    private fun completeExecutionAfterJobs(
        executionId: Long,
        tracked: List<Pair<CallbackKey, TrackedCallback>>,
    ) {
        if (tracked.isEmpty()) {
            telegramCallback?.completeExecution(executionId)
            return
        }
        val remaining = AtomicInteger(tracked.size)
        tracked.forEach { (key, callback) ->
            callback.job.invokeOnCompletion {
                callbackJobs.remove(key, callback)
                if (remaining.decrementAndGet() == 0) {
                    telegramCallback?.completeExecution(executionId)
                }
            }
        }
    }

    private fun key(
        request: EdiabasTelegramCallbackRequest,
    ) = CallbackKey(
        request.executionId,
        request.correlationId,
        request.session.sessionId,
        request.session.generation,
    )

    // Cancels in-flight work and sends remote cancellations to each record's saved host. It calls
    // unbindService only if a binding is still owed.
    override fun unbind() {
        sessionTiming.clear()
        val wasBound: Boolean
        val activeExecutions: List<ExecutionRecord>
        synchronized(channelStateLock) {
            wasBound = bound
            activeExecutions = executions.values.toList()
            bound = false; remote = null
            channelEpoch += 1
        }
        cancelExecutionsFailClosed(activeExecutions, sendRemoteCancellation = true)
        if (wasBound) context.unbindService(connection)
    }

    // An execution is current only if no channel change happened since its snapshot and the same
    // binder is still connected.
    private fun isCurrent(expected: ChannelSnapshot) = synchronized(channelStateLock) {
        channelEpoch == expected.epoch && remote?.binder == expected.binder
    }

    // Does nothing if the snapshot is already stale, so several executions failing on one channel
    // tear it down once. Otherwise it drops the remote, bumps the epoch, unbinds if owed, and
    // notifies the listener.
    private fun invalidateChannel(expected: ChannelSnapshot) {
        sessionTiming.clear()
        val wasBound = synchronized(channelStateLock) {
            if (channelEpoch != expected.epoch ||
                remote?.binder != expected.binder
            ) return
            val previous = bound
            bound = false
            remote = null
            channelEpoch += 1
            previous
        }
        if (wasBound) context.unbindService(connection)
        listener?.onDisconnected()
    }

    internal fun finalCommandPolicyModeForTest(): SmokePolicyMode =
        commandPolicy.mode

    companion object {
        const val ACTION_BIND = "dev.zenvolor.action.BIND_INTERNAL_EDIABAS_HOST"
        const val SERVICE_CLASS = "dev.zenvolor.InternalEdiabasHostService"
        private const val HOST_SYNTHETIC_TEST_EXTRA =
            "zenvolor.ediabas.test_host.synthetic"

        /** Default outer IPC deadline for the first job of a session. */
        const val FIRST_JOB_OUTER_IPC_DEADLINE_MILLIS = 30_000L

        /** Default outer IPC deadline for later requests. */
        const val OUTER_IPC_DEADLINE_MILLIS = 10_000L

        const val INNER_CALLBACK_AND_CANCEL_BUDGET_MILLIS = 8_000L
        /**
         * The wait for a 205 ack in cancelExecutionBody. A longer silence is treated as a lost
         * host.
         */
        private const val EXECUTION_CANCEL_ACK_BUDGET_MILLIS = 250L
    }
}
