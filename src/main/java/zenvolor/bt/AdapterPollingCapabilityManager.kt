/*
 * Adapts a per-route polling budget (transactions and payloads per second plus a maximum batch
 * size) from observed requests. beginConnectionSession sets the route and seeds the budget, either
 * from the store's learned profile less a 20% margin or from a conservative default.
 * observeRequest then updates calibration counters and sliding windows, and may cut the budget on
 * transport failures, resize batches, recover toward a ceiling or grow by 5%. Once calibration
 * completes with enough volume and few failures, the learned capacity is saved to the store. Every
 * change is pushed to statusUpdates; all state lives in plain mutable fields with no locking.
 */
package zenvolor.bt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class AdapterPollingCapabilityManager(
    private val store: AdapterPollingProfileStore,
    private val monotonicNowMs: () -> Long = { System.nanoTime() / 1_000_000L },
) {
    // Null until the first session, and never cleared afterwards; while null, setPollingMode only
    // changes the mode, resetLearnedProfile only resets the persisted count, and persistIfEligible
    // saves nothing.
    private var route: AdapterRouteKey? = null
    private var mode: PollingMode = PollingMode.Automatic
    private var budget: PollingCapacityBudget = ConservativePollingBudget.singleOrNonCan
    // True while the budget started from a learned capacity less the safety margin.
    private var safetyMarginApplied = false
    // Set to InProgress at each session or recalibration start, and becomes Complete or Incomplete
    // from there.
    private var calibration = CalibrationProgress()
    // Null until a session or recalibration starts; refreshCalibrationStatus returns early while
    // it is null.
    private var calibrationStartedAtMs: Long? = null
    // Insertion-ordered set, so a command decoded many times counts once toward
    // distinctCommandCount.
    private val distinctDecodedCommands = linkedSetOf<String>()

    // Failure flags of the last 10 counted requests, appended in step with recentObservations, so
    // it always holds the newest half of the same outcomes.
    private val recentTransportFailures = ArrayDeque<Boolean>()
    // Long.MIN_VALUE means no block; increases and recovery wait until the clock passes this, and
    // buildStatus hides backoffReason after it.
    private var backoffBlockedUntilMs = Long.MIN_VALUE
    // Keeps the gradual cut from firing on every request while the gradual condition persists; it
    // clears only once that condition is gone.
    private var backoffConditionActive = false
    private var backoffReason: String? = null
    private var consecutiveTransportFailures = 0

    private val recentObservations = ArrayDeque<PollingRequestObservation>()
    // The first p95 computed after the window fills becomes the reference; later windows count as
    // healthy only within 125% of it.
    private var baselineP95Ms: Long? = null
    // The Long.MIN_VALUE sentinel is checked before subtracting, since now minus Long.MIN_VALUE
    // would overflow.
    private var lastIncreaseMs = Long.MIN_VALUE
    private var latencyEwmaMs: Double? = null

    // Zero means nothing saved since the session or recalibration began, which makes the growth
    // condition for saving true at once.
    private var lastPersistedTransactionCount = 0
    // Counts every non-borrowed request, failures included.
    private var latencySampleCount = 0

    // One multi-request batch: its size and whether every request in it completed.
    private data class BatchOutcome(
        val size: Int,
        val complete: Boolean,
    )

    private val recentBatchOutcomes = ArrayDeque<BatchOutcome>()
    private var consecutiveCompleteBatches = 0
    private var lastBatchReductionMs = Long.MIN_VALUE

    // Reset by any failure, by either budget cut and by each recovery step, so every recovery step
    // needs 20 fresh successes.
    private var consecutiveSuccessfulTransactions = 0
    private var lastRecoveryMs = Long.MIN_VALUE
    private var recoveringFromBackoff = false
    // Upper limit for recovery steps; it is reset only when the budget is rebuilt from mode or
    // profile, not by cuts or 5% increases.
    private var recoveryCeiling: PollingCapacityBudget = budget
    // Declared after every field status() reads; status() returns early from
    // refreshCalibrationStatus here because calibrationStartedAtMs is still null, so publishStatus
    // is never reached before this flow exists.
    private val _statusUpdates = MutableStateFlow(status())
    val statusUpdates: StateFlow<AdapterPollingStatus> = _statusUpdates.asStateFlow()

    // Ends any earlier session first, so the old route's profile can still be saved before its
    // state is wiped.
    fun beginConnectionSession(route: AdapterRouteKey) {
        if (this.route != null) {
            endConnectionSession()
        }
        this.route = route
        mode = store.loadMode(route) ?: PollingMode.Automatic
        calibration = CalibrationProgress(state = CalibrationState.InProgress)
        calibrationStartedAtMs = monotonicNowMs()
        latencySampleCount = 0
        distinctDecodedCommands.clear()
        recentTransportFailures.clear()
        backoffBlockedUntilMs = Long.MIN_VALUE
        backoffConditionActive = false
        backoffReason = null
        consecutiveTransportFailures = 0
        recentObservations.clear()
        baselineP95Ms = null
        lastIncreaseMs = Long.MIN_VALUE
        latencyEwmaMs = null
        lastPersistedTransactionCount = 0
        recentBatchOutcomes.clear()
        consecutiveCompleteBatches = 0
        lastBatchReductionMs = Long.MIN_VALUE
        safetyMarginApplied = false
        // In Automatic mode, a learned capacity of 10 transactions per second starts this session
        // at 8; safetyMarginApplied lets persistence divide the margin back out.
        budget = when (mode) {
            PollingMode.Conservative -> conservativeBudget(route)
            PollingMode.Automatic -> store.loadProfile(route)?.budget?.withSafetyMargin()?.also { safetyMarginApplied = true } ?: conservativeBudget(route)
        }
        recoveryCeiling = budget
        consecutiveSuccessfulTransactions = 0
        lastRecoveryMs = Long.MIN_VALUE
        recoveringFromBackoff = false
        publishStatus()
    }

    fun currentBudget(): PollingCapacityBudget = budget

    // Has a side effect: it may flip an overdue calibration to Incomplete and publish that change
    // before building the snapshot.
    fun status(): AdapterPollingStatus {
        refreshCalibrationStatus()
        return buildStatus()
    }

    private fun buildStatus(): AdapterPollingStatus =
        AdapterPollingStatus(
            route = route,
            mode = mode,
            budget = budget,
            calibration = calibration,
            latencySampleCount = latencySampleCount,
            backoffReason = backoffReason?.takeIf { monotonicNowMs() < backoffBlockedUntilMs },
        )

    // Resets calibration and all feedback windows like a new session, but keeps the route, mode,
    // current budget, recoveryCeiling and safetyMarginApplied.
    fun beginQuickRecalibration() {
        calibration = CalibrationProgress(state = CalibrationState.InProgress)
        latencySampleCount = 0
        distinctDecodedCommands.clear()
        calibrationStartedAtMs = monotonicNowMs()
        recentTransportFailures.clear()
        backoffBlockedUntilMs = Long.MIN_VALUE
        backoffConditionActive = false
        backoffReason = null
        consecutiveTransportFailures = 0
        recentObservations.clear()
        baselineP95Ms = null
        lastIncreaseMs = Long.MIN_VALUE
        latencyEwmaMs = null
        lastPersistedTransactionCount = 0
        recentBatchOutcomes.clear()
        consecutiveCompleteBatches = 0
        lastBatchReductionMs = Long.MIN_VALUE
        consecutiveSuccessfulTransactions = 0
        lastRecoveryMs = Long.MIN_VALUE
        recoveringFromBackoff = false
        publishStatus()
    }

    // Saves regardless of elapsed time or growth if calibration is eligible; the route stays set,
    // so later calls still use it.
    fun endConnectionSession() {
        persistIfEligible(sessionEnded = true)
        publishStatus()
    }

    // Runs only when called, not on a timer. Once a calibration is Incomplete, observeRequest
    // cannot mark it Complete, so it cannot be persisted until recalibration or a new session.
    fun refreshCalibrationStatus() {
        val startedAtMs = calibrationStartedAtMs ?: return
        if (calibration.state == CalibrationState.InProgress &&
            monotonicNowMs() - startedAtMs >= 5_000
        ) {
            calibration = calibration.copy(state = CalibrationState.Incomplete)
            publishStatus()
        }
    }

    fun observeRequest(observation: PollingRequestObservation) {
        // Borrowed traffic leaves every counter, window and budget untouched.
        if (observation.borrowedTraffic) return

        latencySampleCount++
        if (!observation.transportFailure) {
            distinctDecodedCommands += observation.decodedCommands
        }
        // Payload and successful-transaction counts grow only on requests without a transport
        // failure.
        calibration = calibration.copy(
            transactionCount = calibration.transactionCount + 1,
            successfulPayloadCount = calibration.successfulPayloadCount + if (observation.transportFailure) 0 else observation.decodedCommands.size,
            successfulTransactionCount = calibration.successfulTransactionCount + if (observation.transportFailure) 0 else 1,
            distinctCommandCount = distinctDecodedCommands.size,
        )

        recentTransportFailures.addLast(observation.transportFailure)
        while (recentTransportFailures.size > 10) recentTransportFailures.removeFirst()
        recentObservations.addLast(observation)
        while (recentObservations.size > 20) recentObservations.removeFirst()
        // The first sample seeds the average; after that, a previous 100 ms followed by a new 200
        // ms gives 100*0.8 + 200*0.2 = 120 ms.
        val latencyEwma = latencyEwmaMs.let { previous ->
            if (previous == null) {
                observation.latencyMs.toDouble()
            } else {
                previous * 0.8 + observation.latencyMs * 0.2
            }
        }
        latencyEwmaMs = latencyEwma

        consecutiveTransportFailures = if (observation.transportFailure) {
            consecutiveTransportFailures + 1
        } else {
            0
        }
        consecutiveSuccessfulTransactions = if (observation.transportFailure) {
            0
        } else {
            consecutiveSuccessfulTransactions + 1
        }

        val severeTransportFailure = consecutiveTransportFailures >= 3
        // Gradual when at least two of the last 10 requests failed, or when failures exceed a
        // fifth of recentObservations; early on, one failure among the first four requests gives
        // 1*5 > 4, which already counts as gradual.
        val gradualTransportFailure =
            recentTransportFailures.count { it }.let { gradualFailureCount ->
                if (gradualFailureCount >= 2) {
                    true
                } else {
                    val gradualObservationFailures = recentObservations.count { it.transportFailure }
                    gradualObservationFailures * 5 > recentObservations.size
                }
            }

        when {
            // Checked first, so it wins over the gradual case and fires even while a gradual
            // backoff is active; for example, 10 transactions per second drops to 5. The counter
            // reset means three more consecutive failures are needed before the next halving.
            severeTransportFailure -> {
                budget = budget.copy(
                    transactionsPerSecond = budget.transactionsPerSecond * 0.5,
                    payloadsPerSecond = budget.payloadsPerSecond * 0.5,
                )
                backoffBlockedUntilMs = monotonicNowMs() + 15_000
                recoveringFromBackoff = true
                consecutiveTransportFailures = 0
                consecutiveSuccessfulTransactions = 0
                backoffConditionActive = true
                backoffReason = "CONSECUTIVE_TRANSPORT_FAILURES"
            }
            // A 40% cut applied once per episode, for example 10 to 6.
            gradualTransportFailure && !backoffConditionActive -> {
                budget = budget.copy(
                    transactionsPerSecond = budget.transactionsPerSecond * 0.6,
                    payloadsPerSecond = budget.payloadsPerSecond * 0.6,
                )
                backoffBlockedUntilMs = monotonicNowMs() + 15_000
                recoveringFromBackoff = true
                consecutiveSuccessfulTransactions = 0
                backoffConditionActive = true
                backoffReason = "TRANSPORT_FAILURES"
            }
            // Reached only when the gradual condition has cleared; while it still holds and a
            // backoff is active, nothing changes.
            !gradualTransportFailure -> {
                backoffConditionActive = false
            }
        }
        observeBatchCompleteness(observation)

        // Recovery and growth never both apply to one request; recovery is tried first.
        val recoveredThisRequest = maybeRecover()
        if (!recoveredThisRequest) {
            maybeIncrease()
        }

        // Completion needs at least 8 successful transactions, 12 decoded payloads and 3 distinct
        // commands, all while the calibration is still InProgress.
        val sufficientSuccessfulObservations = calibration.state == CalibrationState.InProgress &&
            calibration.successfulTransactionCount >= 8 &&
            calibration.successfulPayloadCount >= 12 &&
            calibration.distinctCommandCount >= 3
        if (sufficientSuccessfulObservations) {
            calibration = calibration.copy(state = CalibrationState.Complete)
        }
        persistIfEligible(sessionEnded = false)
        publishStatus()
    }

    // With an active route, the mode is saved and the budget is rebuilt from scratch, discarding
    // cuts, increases and batch changes; backoff timers and flags are left as they are.
    fun setPollingMode(mode: PollingMode) {
        this.mode = mode
        route?.let { activeRoute ->
            store.saveMode(activeRoute, mode)
            safetyMarginApplied = false
            budget = when (mode) {
                PollingMode.Conservative -> conservativeBudget(activeRoute)
                PollingMode.Automatic -> store.loadProfile(activeRoute)?.budget?.withSafetyMargin()?.also { safetyMarginApplied = true } ?: conservativeBudget(activeRoute)
            }
            recoveryCeiling = budget
        }
        publishStatus()
    }

    // Falls back to the conservative budget even in Automatic mode; the zeroed count lets the next
    // eligible check save a new profile without waiting for 100 more transactions.
    fun resetLearnedProfile() {
        route?.let(store::removeProfile)
        route?.let {
            budget = conservativeBudget(it)
            recoveryCeiling = budget
            safetyMarginApplied = false
        }
        lastPersistedTransactionCount = 0
        publishStatus()
    }

    // A case-insensitive native route mode, or any protocol string containing "can" in any case,
    // selects the CAN-or-native budget.
    private fun conservativeBudget(route: AdapterRouteKey): PollingCapacityBudget =
        if (route.routeMode.equals("native", ignoreCase = true) ||
            route.protocol.contains("CAN", ignoreCase = true)
        ) {
            ConservativePollingBudget.confirmedCanOrNative
        } else {
            ConservativePollingBudget.singleOrNonCan
        }

    // Needs a full 20-request window, no active backoff block, and at least 10 s since the last
    // increase.
    private fun maybeIncrease() {
        if (monotonicNowMs() < backoffBlockedUntilMs ||
            recentObservations.size < 20 ||
            (lastIncreaseMs != Long.MIN_VALUE && monotonicNowMs() - lastIncreaseMs < 10_000)
        ) return
        val failures = recentObservations.count { it.transportFailure }
        val successRate = (recentObservations.size - failures).toDouble() / recentObservations.size
        val sortedLatencies = recentObservations.map { it.latencyMs }.sorted()
        // With the window at exactly 20 requests, the index is 20*0.95 - 1 = 18, the 19th smallest
        // latency.
        val p95 = sortedLatencies[((sortedLatencies.size * 0.95).toInt() - 1).coerceAtLeast(0)]
        val baseline = baselineP95Ms ?: p95.also { baselineP95Ms = it }
        val averageUtilization = recentObservations
            .map { it.utilization }
            .average()
        // Needs a failure-free window, a p95 within 125% of the baseline (with a 40 ms baseline,
        // at most 50 ms) and a mean utilization of at least 0.70; the epsilon tolerates
        // floating-point rounding.
        val healthy = successRate >= 0.95 &&
            failures == 0 &&
            p95 <= baseline * 1.25 &&
            averageUtilization + 1e-9 >= 0.70
        if (healthy) {
            // Grows by 5%, so 10 becomes 10.5; this step is not capped by recoveryCeiling.
            budget = budget.copy(
                transactionsPerSecond = budget.transactionsPerSecond * 1.05,
                payloadsPerSecond = budget.payloadsPerSecond * 1.05,
            )
            lastIncreaseMs = monotonicNowMs()
        }
    }

    // Returns true only when a recovery step is applied, which then suppresses maybeIncrease for
    // this request.
    private fun maybeRecover(): Boolean {
        if (monotonicNowMs() < backoffBlockedUntilMs ||
            !recoveringFromBackoff ||
            consecutiveSuccessfulTransactions < 20 ||
            (lastRecoveryMs != Long.MIN_VALUE && monotonicNowMs() - lastRecoveryMs < 10_000) ||
            recentObservations.size < 20
        ) return false

        val sortedLatencies = recentObservations.map { it.latencyMs }.sorted()
        val p95 = sortedLatencies[((sortedLatencies.size * 0.95).toInt() - 1).coerceAtLeast(0)]
        val baseline = baselineP95Ms ?: p95.also { baselineP95Ms = it }
        // Leaves lastRecoveryMs unchanged, so the step is tried again on the next request.
        if (p95 > baseline * 1.25) return false

        // Recovery grows by 10% per step, capped at recoveryCeiling, which is the budget set when
        // the session began or the mode or profile last changed.
        budget = budget.copy(
            transactionsPerSecond = (budget.transactionsPerSecond * 1.10)
                .coerceAtMost(recoveryCeiling.transactionsPerSecond),
            payloadsPerSecond = (budget.payloadsPerSecond * 1.10)
                .coerceAtMost(recoveryCeiling.payloadsPerSecond),
        )
        lastRecoveryMs = monotonicNowMs()
        // Stays true until both rates reach the ceiling; from 5 toward a ceiling of 10, it takes
        // eight steps (5*1.1^7 ≈ 9.74, and the next step is capped).
        recoveringFromBackoff = budget.transactionsPerSecond < recoveryCeiling.transactionsPerSecond ||
            budget.payloadsPerSecond < recoveryCeiling.payloadsPerSecond
        consecutiveSuccessfulTransactions = 0
        return true
    }

    private fun observeBatchCompleteness(observation: PollingRequestObservation) {
        // Single requests carry no completeness signal, so only batches of two or more are
        // recorded.
        val size = observation.batchSize.coerceAtLeast(1)
        if (size <= 1) return

        recentBatchOutcomes.addLast(BatchOutcome(size = size, complete = observation.batchComplete))
        while (recentBatchOutcomes.size > 5) recentBatchOutcomes.removeFirst()

        val current = budget.maxBatchSize
        // Two incomplete batches at the current size within the last five outcomes shrink the
        // limit, for example from 6 to 3; clearing the outcomes makes the new size start with a
        // fresh record.
        if (size == current && !observation.batchComplete) {
            consecutiveCompleteBatches = 0
            val incompleteAtCurrent = recentBatchOutcomes.count { it.size == size && !it.complete }
            if (incompleteAtCurrent >= 2) {
                val smaller = lowerBatchStep(size)
                if (smaller != size) {
                    budget = budget.copy(maxBatchSize = smaller)
                    recentBatchOutcomes.clear()
                    lastBatchReductionMs = monotonicNowMs()
                }
            }
        } else if (size == budget.maxBatchSize && observation.batchComplete) {
            consecutiveCompleteBatches++
            if (consecutiveCompleteBatches >= 30 &&
                (lastBatchReductionMs == Long.MIN_VALUE || monotonicNowMs() - lastBatchReductionMs >= 30_000)
            ) {
                budget = budget.copy(maxBatchSize = higherBatchStep(size))
                consecutiveCompleteBatches = 0
            }
        }
    }

    // Sizes other than 1, 2 and 3 stay unchanged, so 5 does not grow.
    private fun higherBatchStep(size: Int): Int = when (size) {
        1 -> 2
        2 -> 3
        3 -> 6
        else -> size
    }

    // Maps any size of 6 or more to 3 and sizes 3 to 5 to 2, so 5 shrinks to 2.
    private fun lowerBatchStep(size: Int): Int = when {
        size >= 6 -> 3
        size >= 3 -> 2
        else -> 1
    }

    // Requires a Complete calibration, at least 50 attempts, at least 100 payloads and a failure
    // ratio of at most 5% (60 attempts with 57 successes gives exactly 0.05). The 50-attempt
    // minimum rules out division by zero.
    private fun persistIfEligible(sessionEnded: Boolean) {
        val activeRoute = route ?: return
        val attempts = calibration.transactionCount
        val eligible = calibration.state == CalibrationState.Complete &&
            attempts >= 50 &&
            calibration.successfulPayloadCount >= 100 &&
            (attempts - calibration.successfulTransactionCount).toDouble() / attempts.toDouble() <= 0.05
        if (!eligible) return

        // Measured from the latest calibration start, so a recalibration restarts the three-minute
        // wait.
        val elapsedActiveMs = calibrationStartedAtMs?.let { monotonicNowMs() - it } ?: 0L
        val dueByTime = elapsedActiveMs >= 180_000
        val dueByGrowth = lastPersistedTransactionCount == 0 || attempts - lastPersistedTransactionCount >= 100
        // Mid-session saves need three minutes of calibration and either no earlier save or at
        // least 100 more attempts since the last one.
        if (sessionEnded || (dueByTime && dueByGrowth)) {
            // The margin is taken back off, so the capacity stored is not reduced again next session.
            store.saveProfile(activeRoute, LearnedPollingCapacity(if (safetyMarginApplied) budget.withoutSafetyMargin() else budget))
            lastPersistedTransactionCount = attempts
        }
    }

    private fun publishStatus() {
        // Does not call refreshCalibrationStatus, so a snapshot published here may still show
        // InProgress after the five-second deadline has passed.
        _statusUpdates.value = buildStatus()
    }
}

/** Applies a fixed safety margin to a measured capacity. */
internal fun PollingCapacityBudget.withSafetyMargin(): PollingCapacityBudget = copy(
    transactionsPerSecond = transactionsPerSecond * 0.80,
    payloadsPerSecond = payloadsPerSecond * 0.80,
    maxBatchSize = maxBatchSize.coerceAtLeast(1),
)

/** Takes back [withSafetyMargin] from a budget that started from a learned capacity. */
internal fun PollingCapacityBudget.withoutSafetyMargin(): PollingCapacityBudget = copy(
    transactionsPerSecond = transactionsPerSecond / 0.80,
    payloadsPerSecond = payloadsPerSecond / 0.80,
)
