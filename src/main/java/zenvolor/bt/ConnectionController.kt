/*
 * Serializes connect, switch, disconnect, adapter-test and peripheral-loss requests for adapter
 * connections behind one mutex, and leaves the transport work itself to ConnectionStateRepository.
 * Under the lock it tracks the pending connect job, the pending test, the key of the adapter being
 * served, and a lifecycle reservation. A caller can snapshot that reservation as a receipt and
 * later request a peripheral-loss disconnect, which takes effect only if nothing has changed
 * since. Connect and switch build their Deferred under the lock but start and await it after
 * releasing the lock, so a disconnect can still get in. The foreground service is started just
 * before a connection is launched and stopped whenever one is torn down.
 */
package zenvolor.bt

import zenvolor.obd.ObdTransport
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Lifecycle hub for Bluetooth adapter connections.
 *
 * Connect, switch, disconnect, test and peripheral-loss requests are serialized
 * by one mutex, and the foreground service is started and stopped together with
 * the connection.
 */
class ConnectionController(
    internal val repository: ConnectionStateRepository,
    private val startForegroundService: () -> Unit = {},
    private val stopForegroundService: () -> Unit = {},
) {
    // Guards every transition of pendingConnect, pendingTest, activeSessionKey and the
    // reservation; the two pending fields are read and written only while it is held.
    private val operationMutex = Mutex()
    // Key of the adapter the current or starting connection belongs to, or null; requestTest
    // compares it with the requested key to choose between a live borrow and a standalone test.
    @Volatile
    private var activeSessionKey: AdapterSessionKey? = null
    private var pendingConnect: Job? = null
    private var pendingTest: Deferred<Result<ProbeResult>>? = null
    // Gives each keyed reservation an increasing id starting at 1, so a receipt from an older
    // attempt on the same key no longer matches a newer reservation.
    private val lifecycleReservationSequence = AtomicLong(0L)
    // Null when no keyed connect attempt is recorded; kept atomic because
    // lifecycleConnectionReceipt reads it without taking the mutex.
    private val lifecycleReservation = AtomicReference<LifecycleReservation?>(null)

    internal data class LifecycleReservation(
        val id: Long,
        val key: AdapterSessionKey,
        val attempt: Job,
    )

    internal fun lifecycleSessionReceipt(): ConnectionStateRepository.LifecycleSessionReceipt? =
        repository.lifecycleSessionReceipt()

    // activeSession is null when the snapshot was taken before the attempt had produced a session
    // for the reserved key.
    internal data class LifecycleConnectionReceipt(
        val reservationId: Long,
        val key: AdapterSessionKey,
        val activeSession: ConnectionStateRepository.LifecycleSessionReceipt?,
    )

    // Yields null when there is no reservation, when a live session exists for a different key
    // (reservation A, session B gives null), or when no session exists and the attempt has already
    // finished.
    internal fun lifecycleConnectionReceipt(): LifecycleConnectionReceipt? {
        val reservation = lifecycleReservation.get() ?: return null
        val session = repository.lifecycleSessionReceipt()
        val active = session?.takeIf { it.key == reservation.key }
        if (active == null && session != null) return null
        if (session == null && reservation.attempt.isCompleted) return null
        return LifecycleConnectionReceipt(reservation.id, reservation.key, active)
    }

    // Acts only if the receipt's id and key still match the current reservation; with a session it
    // disconnects that session, and otherwise it cancels the pending attempt.
    internal suspend fun requestPeripheralLoss(
        receipt: LifecycleConnectionReceipt,
        failure: ProbeResult,
    ): Boolean {
        operationMutex.withLock {
            // NonCancellable keeps teardown and the bookkeeping after it from being abandoned
            // halfway when the caller is cancelled.
            return withContext(NonCancellable) {
                val reservation = lifecycleReservation.get() ?: return@withContext false
                if (reservation.id != receipt.reservationId ||
                    reservation.key != receipt.key
                ) {
                    return@withContext false
                }
                val disconnected = if (receipt.activeSession != null) {
                    repository.disconnectForPeripheralLoss(
                        receipt.activeSession,
                        failure,
                        listOfNotNull(pendingTest),
                    )
                } else {
                    // Completion is read before cancel(), so that when no admission exists,
                    // cancelling a still-running attempt counts as the disconnect and an attempt
                    // that had already ended does not.
                    val attemptCompleted = reservation.attempt.isCompleted
                    reservation.attempt.cancel()
                    val admission = repository.lifecycleAdmissionReceipt()
                    when {
                        admission == null -> !attemptCompleted
                        // Only an admission for the same key whose attemptOrdinal is zero is
                        // disconnected; any other admission leaves things as they are.
                        admission.key == receipt.key &&
                            admission.attemptOrdinal == 0L ->
                            repository.disconnectForPeripheralLoss(
                                admission,
                                failure,
                                listOfNotNull(pendingTest),
                            )
                        else -> false
                    }.also {
                        // Waits at most 200 ms for the cancelled attempt, so the mutex is not held
                        // indefinitely; if the wait runs out, pendingConnect is kept.
                        withTimeoutOrNull(200L) {
                            reservation.attempt.join()
                        }
                        // compareAndSet clears the reservation only if it is still this object,
                        // leaving a newer one untouched.
                        if (it) {
                            lifecycleReservation.compareAndSet(reservation, null)
                        }
                        // pendingConnect is forgotten only when it is this attempt and that
                        // attempt has actually finished.
                        if (pendingConnect === reservation.attempt &&
                            reservation.attempt.isCompleted
                        ) {
                            pendingConnect = null
                        }
                    }
                }
                if (disconnected) {
                    // In the attempt branch the reservation survives if a session has appeared
                    // meanwhile; in the session branch it is always cleared.
                    if (receipt.activeSession != null ||
                        repository.lifecycleSessionReceipt() == null
                    ) {
                        lifecycleReservation.compareAndSet(reservation, null)
                    }
                    // Clears pendingConnect when it is null or finished; a job that is still
                    // running stays recorded.
                    if (pendingConnect?.isCompleted != false) {
                        pendingConnect = null
                    }
                    activeSessionKey = null
                    stopForegroundService()
                }
                disconnected
            }
        }
    }

    // Unlike the reservation-checked overload, this one trusts the session receipt alone and, on
    // success, resets all lifecycle fields unconditionally.
    internal suspend fun requestPeripheralLoss(
        receipt: ConnectionStateRepository.LifecycleSessionReceipt,
        failure: ProbeResult,
    ): Boolean {
        operationMutex.withLock {
            return withContext(NonCancellable) {
                if (!repository.disconnectForPeripheralLoss(
                        receipt,
                        failure,
                        listOfNotNull(pendingTest),
                    )
                ) {
                    return@withContext false
                }
                lifecycleReservation.set(null)
                pendingConnect = null
                activeSessionKey = null
                stopForegroundService()
                true
            }
        }
    }

    suspend fun requestConnect(
        sessionKey: AdapterSessionKey? = null,
        transportFactory: suspend () -> ObdTransport,
    ) = requestConnect(
        sessionKey = sessionKey,
        initialVehicleProfileId = null,
        transportFactory = transportFactory,
    )

    // Returns without doing anything while a test or a connect is still running, or when the state
    // is neither Disconnected nor an Error that cleanup turns into Disconnected.
    suspend fun requestConnect(
        sessionKey: AdapterSessionKey? = null,
        initialVehicleProfileId: String? = null,
        transportFactory: suspend () -> ObdTransport,
    ) {
        val job = operationMutex.withLock {
            val pendingStandaloneTest = pendingTest
            if (pendingStandaloneTest != null && !pendingStandaloneTest.isCompleted) {
                return@withLock null
            }
            val operation = pendingConnect
            if (operation != null && !operation.isCompleted) return@withLock null
            when (repository.state.value) {
                is ConnectionState.Error -> {
                    // The state is read again afterwards, so a connect goes ahead only if this
                    // cleanup really reached Disconnected.
                    repository.disconnectAndJoin()
                }
                else -> Unit
            }
            when (repository.state.value) {
                is ConnectionState.Disconnected -> {
                    // Any pendingTest reaching this point has already completed, so dropping it
                    // loses no work.
                    pendingTest = null
                    activeSessionKey = sessionKey
                    startForegroundService()
                    beginConnect(sessionKey, initialVehicleProfileId, transportFactory)
                }
                else -> null
            }
        }
        // The job is started and awaited outside the mutex, so other requests can take the lock
        // while connecting; await rethrows a failed connection.
        job?.start()
        job?.await()
    }

    suspend fun requestSwitch(
        sessionKey: AdapterSessionKey? = null,
        transportFactory: suspend () -> ObdTransport,
    ) = requestSwitch(
        sessionKey = sessionKey,
        initialVehicleProfileId = null,
        transportFactory = transportFactory,
    )

    // Always tears down the current connection first; a new connection is launched only if the
    // state ends up Disconnected, otherwise the service is stopped and nothing is launched.
    suspend fun requestSwitch(
        sessionKey: AdapterSessionKey? = null,
        initialVehicleProfileId: String? = null,
        transportFactory: suspend () -> ObdTransport,
    ) {
        val job = operationMutex.withLock {
            try {
                withContext(NonCancellable) {
                    endConnection()
                    activeSessionKey = null
                }
                // Cancellation during the NonCancellable teardown is only noticed here, after
                // cleanup has finished; the service is then stopped before rethrowing.
                currentCoroutineContext().ensureActive()
            } catch (cancellation: CancellationException) {
                stopForegroundService()
                throw cancellation
            }
            if (repository.state.value is ConnectionState.Disconnected) {
                activeSessionKey = sessionKey
                startForegroundService()
                beginConnect(sessionKey, initialVehicleProfileId, transportFactory)
            } else {
                stopForegroundService()
                null
            }
        }
        job?.start()
        job?.await()
    }

    suspend fun requestDisconnect() {
        operationMutex.withLock {
            withContext(NonCancellable) {
                endConnection()
                activeSessionKey = null
                stopForegroundService()
            }
        }
    }

    // Each call replaces the reservation: a keyed connect gets a fresh id, while a null key clears
    // it, so keyless connections offer no lifecycle receipt.
    private fun beginConnect(
        sessionKey: AdapterSessionKey?,
        initialVehicleProfileId: String?,
        factory: suspend () -> ObdTransport,
    ): Deferred<Unit> {
        val operation = repository.launchConnection(
            sessionKey = sessionKey,
            initialVehicleProfileId = initialVehicleProfileId,
            factory = factory,
        )
        pendingConnect = operation
        lifecycleReservation.set(
            sessionKey?.let {
                LifecycleReservation(
                    id = lifecycleReservationSequence.incrementAndGet(),
                    key = it,
                    attempt = operation,
                )
            },
        )
        return operation
    }

    // Both jobs are captured before the fields are cleared, then handed to disconnectAndJoin so it
    // can wait for them.
    private suspend fun endConnection() {
        val operation = pendingConnect
        val operationToJoin = listOfNotNull(operation, pendingTest)
        lifecycleReservation.set(null)
        pendingConnect = null
        pendingTest = null
        repository.disconnectAndJoin(operationToJoin)
    }

    /**
     * Test an adapter.
     *
     * If the live session belongs to this adapter, runs the probe on it with
     * polling paused. Otherwise opens a standalone transport, runs the probe on
     * it, and releases it again.
     */
    suspend fun requestTest(
        sessionKey: AdapterSessionKey,
        standaloneFactory: suspend () -> ObdTransport,
        probe: suspend (ObdTransport) -> ProbeResult,
    ): ProbeResult {
        // Set inside the lock and acted on after it; exactly one of earlyResult and
        // launchedOperation is non-null when the lock is released.
        var launchedOperation: Deferred<Result<ProbeResult>>? = null
        var liveSessionReceipt: ConnectionStateRepository.LifecycleSessionReceipt? = null
        var earlyResult: ProbeResult? = null
        operationMutex.withLock {
            val activeTest = pendingTest
            // Only one test may run at a time; a second request fails at once instead of waiting.
            if (activeTest != null && !activeTest.isCompleted) {
                earlyResult = ProbeResult.failure(
                    stage = ProbeStage.SOCKET,
                    userMessage = "An adapter test is still running. " +
                        "Disconnect before testing again.",
                )
                return@withLock
            }
            val state = repository.state.value
            // Borrowing the live transport is allowed only when the connected or polling session
            // belongs to the requested adapter.
            if ((state is ConnectionState.Connected || state is ConnectionState.Polling) &&
                activeSessionKey == sessionKey
            ) {
                val liveReceipt = repository.lifecycleSessionReceipt()
                if (liveReceipt == null) {
                    earlyResult = liveTestUnavailable()
                    return@withLock
                }
                // The generation seen at launch is passed as expectedGeneration, and any
                // non-Success borrow result is reported as liveTestUnavailable.
                val initialGeneration = repository.currentTransportGeneration
                liveSessionReceipt = liveReceipt
                launchedOperation = repository.launchStandaloneTest {
                    runCatching {
                        val borrowed = repository.withPollingPausedForSession(
                            session = liveReceipt,
                            expectedGeneration = initialGeneration,
                            block = { transport -> probe(transport) },
                        )
                        (borrowed as? BorrowResult.Success)?.value ?: liveTestUnavailable()
                    }
                }
                pendingTest = launchedOperation
            } else {
                val pendingConnection = pendingConnect
                // A standalone test is refused while a connect attempt is still running.
                if (pendingConnection != null && !pendingConnection.isCompleted) {
                    earlyResult = ProbeResult.failure(
                        stage = ProbeStage.SOCKET,
                        userMessage = "A connection is still starting. Wait or disconnect before testing another adapter.",
                        technicalMessage = "requestTest: pending connection owns standalone admission",
                        recommendedAction = ProbeRecommendedAction.RETRY,
                    )
                    return@withLock
                }
                when (state) {
                    is ConnectionState.Disconnected,
                    is ConnectionState.Error,
                    -> {
                        // An Error state is torn down first; the test proceeds only if that leaves
                        // the state Disconnected.
                        val cleanupSucceeded = when (state) {
                            is ConnectionState.Error -> {
                                repository.disconnectAndJoin()
                                repository.state.value is ConnectionState.Disconnected
                            }
                            is ConnectionState.Disconnected -> true
                            else -> true
                        }
                        if (!cleanupSucceeded) {
                            earlyResult = ProbeResult.failure(
                                stage = ProbeStage.SOCKET,
                                userMessage = "Adapter cleanup did not finish. " +
                                    "Disconnect again before testing another connection.",
                                technicalMessage = "requestTest: previous transport resources remain owned",
                                recommendedAction = ProbeRecommendedAction.RETRY,
                            )
                            return@withLock
                        }
                        // Each standalone test gets its own acquisition owner, marked finished
                        // once the deferred completes by success, failure or cancellation.
                        val acquisitionOwner =
                            repository.newAcquisitionOwner()
                        val standaloneOperation = repository.launchStandaloneTest {
                            runCatching {
                                runStandaloneTest(
                                    acquisitionOwner,
                                    standaloneFactory,
                                    probe,
                                )
                            }
                        }
                        pendingTest = standaloneOperation
                        standaloneOperation.invokeOnCompletion {
                            acquisitionOwner.finished()
                        }
                        launchedOperation = standaloneOperation
                    }
                    else -> {
                        earlyResult = ProbeResult.failure(
                            stage = ProbeStage.SOCKET,
                            userMessage = "Disconnect or switch to this adapter before testing it.",
                            technicalMessage = "requestTest: active=$activeSessionKey " +
                                "requested=$sessionKey state=${state::class.simpleName}",
                            recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER,
                        )
                        return@withLock
                    }
                }
            }
        }
        earlyResult?.let { return it }
        val operation = checkNotNull(launchedOperation)
        try {
            operation.start()
            return operation.await().getOrThrow()
        } catch (cancellation: CancellationException) {
            // If this coroutine is still active, the cancellation came from the operation itself,
            // for example a disconnect, so it is rethrown without cleanup.
            if (currentCoroutineContext().isActive) throw cancellation
            // The caller itself was cancelled: release whatever the test still owns.
            withContext(NonCancellable) {
                operationMutex.withLock {
                    // Cleanup runs only if this test is still the recorded one; a later request
                    // that replaced pendingTest already owns the state.
                    if (pendingTest === operation) {
                        val standaloneTransport = liveSessionReceipt
                        // A null receipt means a standalone test, which gets a full endConnection;
                        // a live-session test is cut short through disconnectForCancelledLiveTest,
                        // and the fields are reset only when that returns true.
                        if (standaloneTransport == null) {
                            endConnection()
                            activeSessionKey = null
                            stopForegroundService()
                        } else if (repository.disconnectForCancelledLiveTest(
                                session = standaloneTransport,
                                operation = operation,
                            )
                        ) {
                            lifecycleReservation.set(null)
                            pendingConnect = null
                            activeSessionKey = null
                            stopForegroundService()
                        }
                    }
                }
            }
            throw cancellation
        }
    }

    // Acquires a transport, runs the probe and releases the transport, publishing the owner's
    // unresolved acquisitions on every exit path. A successful probe result is replaced by a
    // cleanup failure if release returns false or the owner still has unfinished workers.
    private suspend fun runStandaloneTest(
        acquisitionOwner: TransportResourceOwner,
        standaloneFactory: suspend () -> ObdTransport,
        probe: suspend (ObdTransport) -> ProbeResult,
    ): ProbeResult {
        // Holds a transport created just as cancellation lands, so the cancel handler can release
        // it; getAndSet(null) keeps that release to at most one.
        val transportReference = AtomicReference<ObdTransport?>(null)
        val transportResult = try {
            withContext(acquisitionOwner.context()) {
                standaloneFactory().also { transport ->
                    transportReference.set(transport)
                }
            }
        } catch (cancellation: CancellationException) {
            transportReference.getAndSet(null)?.let {
                repository.releaseStandaloneTransport(it)
            }
            repository.publishUnresolvedAcquisition(acquisitionOwner)
            throw cancellation
        } catch (error: AdapterConnectionException) {
            repository.publishUnresolvedAcquisition(acquisitionOwner)
            return error.probeResult
        } catch (error: Exception) {
            repository.publishUnresolvedAcquisition(acquisitionOwner)
            return ProbeResult.fromLegacyMessage(
                error.message ?: error::class.simpleName ?: "Adapter test failed",
            )
        }
        val transport = transportResult
        val probeResult = try {
            withContext(acquisitionOwner.context()) {
                // The probe's exception is caught inside the owner's context and rethrown outside
                // it; any throwable, including cancellation, releases the transport before
                // propagating.
                runCatching { probe(transport) }
            }.getOrThrow()
        } catch (failure: Throwable) {
            try {
                repository.releaseStandaloneTransport(transport)
            } finally {
                repository.publishUnresolvedAcquisition(acquisitionOwner)
            }
            throw failure
        }
        val released = try {
            repository.releaseStandaloneTransport(transport)
        } finally {
            repository.publishUnresolvedAcquisition(acquisitionOwner)
        }
        return if (released && !acquisitionOwner.hasUnfinishedWorkers()) {
            probeResult
        } else {
            ProbeResult.failure(
                stage = ProbeStage.SOCKET,
                userMessage = "Adapter test cleanup did not finish. Disconnect again before reconnecting.",
                technicalMessage = "requestTest: standalone transport resources or executing IO remain owned",
                recommendedAction = ProbeRecommendedAction.RETRY,
            )
        }
    }

    // Shared failure for a live test whose session receipt was missing or whose borrow did not
    // succeed.
    internal fun liveTestUnavailable(): ProbeResult = ProbeResult.failure(
        stage = ProbeStage.SOCKET,
        userMessage = "The live adapter session was not available for testing.",
        technicalMessage = "requestTest: admitted live session changed or could not be borrowed",
        recommendedAction = ProbeRecommendedAction.RETRY,
    )

}
