/*
 * Works out the user's effective commercial access (tier, allowed features, status, verification
 * window) from an account-state flow and publishes it as a StateFlow. Every read recomputes from
 * the current account state under policyLock. retainRevocation then compares the result with the
 * previous evaluation and raises two counters that never decrease when Plus or long-term logging
 * access is lost, or when the user or auth epoch changes. Three coroutines keep the published
 * value in step: commit hooks if the source offers them, a plain collector, and a timer that
 * republishes when the cached receipt's window runs out. Admissions are issued only for allowed
 * features and stay current only while issuer, user, epoch and feature still match.
 */
package zenvolor.entitlement

import zenvolor.account.AccountState
import zenvolor.account.AccountStateCommitSource
import zenvolor.account.ApiFailure
import zenvolor.account.isValidFor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal class AccountBackedFeatureGatekeeper(
    private val accountState: StateFlow<AccountState>,
    private val clock: MonotonicClock,
    scope: CoroutineScope,
) : CommercialAccessSource {
    /**
     * Count of Plus revocations, copied into every evaluation returned by retainRevocation.
     */
    private var revokedGeneration = 0L
    /**
     * Count of LONG_TERM_LOGGING revocations, kept the same way as revokedGeneration.
     */
    private var liveRevokedGeneration = 0L
    /**
     * Identity token given to issued admissions; isCurrent rejects any admission whose belongsTo
     * fails for it.
     */
    private val issuer = Any()
    /**
     * Baseline for revocation checks, read and written only inside policyLock.
     */
    private var lastEvaluation: EffectiveAccess? = null
    private val policyLock = Any()
    /**
     * evaluateNow runs during construction, so policyLock and the counters must be declared above
     * this line; declared below it, they would still be null here.
     */
    private val presentation = MutableStateFlow(evaluateNow())
    override val access: StateFlow<EffectiveAccess> = presentation.asStateFlow()
    override val revocationGeneration: Long
        get() = evaluateNow().revocationGeneration
    override val liveRevocationGeneration: Long
        get() = evaluateNow().liveRevocationGeneration

    override val currentTier: ZenvoLorTier
        get() = evaluateNow().tier

    init {
        (accountState as? AccountStateCommitSource)?.let { source ->
            scope.launch(start = CoroutineStart.UNDISPATCHED) {
                source.observeCommits(
                    beforeCommit = { prior, current ->
                        synchronized(policyLock) {
                            // Lazy, so the clock is read at most once and only if an evaluation
                            // reaches the time check, giving prior and current the same instant.
                            val now = lazy(clock::elapsedRealtimeMillis)
                            // Evaluating prior before current counts the drop from the last seen
                            // state to prior as well as prior to current. For example, a
                            // Plus-to-signed-out commit yields Plus then FREE and bumps
                            // revokedGeneration.
                            retainRevocation(evaluate(prior) { now.value })
                            retainRevocation(evaluate(current) { now.value })
                        }
                    },
                    afterCommit = { presentation.value = evaluateNow() },
                ).use { awaitCancellation() }
            }
        }
        // Republishes on every emission, including when the source has no commit hooks.
        scope.launch { accountState.collect { presentation.value = evaluateNow() } }
        scope.launch {
            // Keyed on receipt and auth epoch, so collectLatest restarts the timer, cancelling any
            // pending delay, only when either changes.
            accountState.map { state -> (state as? AccountState.SignedIn)?.entitlements?.receipt to state.authEpoch }
                .distinctUntilChanged()
                .collectLatest {
                    // Re-publish when the verification window runs out.
                    while (true) {
                        val evaluation = evaluateNow()
                        presentation.value = evaluation
                        val remaining = evaluation.remainingMillis
                        // Stops when there is no window, or when the expired result was just
                        // published.
                        if (remaining == null || remaining <= 0) return@collectLatest
                        // A receipt verified 11 h ago gives 3,600,000 ms. After the delay the age
                        // reaches 12 h, status becomes VERIFICATION_EXPIRED with 0 remaining, and
                        // the loop exits.
                        delay(remaining)
                    }
                }
        }
    }

    override fun isAllowed(feature: ZenvoLorFeature): Boolean =
        feature in evaluateNow().allowedFeatures

    override fun require(feature: ZenvoLorFeature): FeatureGateResult {
        if (isAllowed(feature)) return FeatureGateResult.Allowed
        // Blocked reports the tier the feature needs, not the user's current tier.
        return FeatureGateResult.Blocked(feature.requiredTier, feature)
    }

    override fun admit(feature: ZenvoLorFeature): CommercialAdmission? {
        val evaluation = evaluateNow()
        if (feature !in evaluation.allowedFeatures) return null
        return CommercialAdmission.issue(feature, evaluation.userId, evaluation.authEpoch, issuer)
    }

    override fun isCurrent(admission: CommercialAdmission): Boolean {
        val evaluation = evaluateNow()
        // Fails once the feature is no longer allowed or the user or epoch has changed since
        // issue.
        return admission.belongsTo(issuer) && admission.userId == evaluation.userId &&
            admission.authEpoch == evaluation.authEpoch && admission.feature in evaluation.allowedFeatures
    }

    /**
     * The transition goes to withCurrentState when the source supports it. If it returns null, or
     * the source lacks that support, the transition runs on accountState.value. Either way the
     * counters may advance.
     */
    override fun evaluateNow(): EffectiveAccess =
        { state: AccountState -> synchronized(policyLock) { retainRevocation(evaluate(state)) } }
            .let { transition -> (accountState as? AccountStateCommitSource)?.withCurrentState(transition) ?: transition(accountState.value) }

    // Bumps the revocation counters when a previously granted tier is lost or the session changes.
    private fun retainRevocation(evaluated: EffectiveAccess): EffectiveAccess {
        val previous = lastEvaluation
        // Session changes count as revocations: epoch 3 to 4 with Plus still granted bumps the
        // counter. incrementExact throws instead of wrapping.
        if (
            previous?.plusAllowed == true &&
            (!evaluated.plusAllowed || previous.userId != evaluated.userId || previous.authEpoch != evaluated.authEpoch)
        ) revokedGeneration = Math.incrementExact(revokedGeneration)
        if (
            previous?.allowedFeatures?.contains(ZenvoLorFeature.LONG_TERM_LOGGING) == true &&
            (
                ZenvoLorFeature.LONG_TERM_LOGGING !in evaluated.allowedFeatures ||
                    previous.userId != evaluated.userId ||
                    previous.authEpoch != evaluated.authEpoch
                )
        ) liveRevokedGeneration = Math.incrementExact(liveRevokedGeneration)
        // The stored baseline carries the counters, so the next comparison starts from this
        // result.
        return evaluated.copy(
            revocationGeneration = revokedGeneration,
            liveRevocationGeneration = liveRevokedGeneration,
        ).also { lastEvaluation = it }
    }

    private fun evaluate(state: AccountState, readNow: () -> Long = clock::elapsedRealtimeMillis): EffectiveAccess {
        // Every state other than SignedIn is FREE; only the status differs.
        val signedIn = state as? AccountState.SignedIn ?: return evaluateResult(
            signedIn = null,
            state = state,
            tier = ZenvoLorTier.FREE,
            status = when (state) {
                is AccountState.Restoring -> CommercialAccessStatus.RESTORING
                is AccountState.Authenticating -> CommercialAccessStatus.VERIFYING
                is AccountState.Error,
                is AccountState.Unavailable,
                -> CommercialAccessStatus.VERIFICATION_FAILED
                else -> CommercialAccessStatus.SIGNED_OUT
            },
        )
        val entitlements = signedIn.entitlements
        val cached = entitlements.receipt
        // Only Unavailable falls through, so the cached receipt can serve as offline grace.
        if (entitlements.failure != null && entitlements.failure != ApiFailure.Unavailable) {
            return evaluateResult(signedIn, state, ZenvoLorTier.FREE, CommercialAccessStatus.VERIFICATION_FAILED)
        }
        if (cached == null) return evaluateResult(
            signedIn = signedIn,
            state = state,
            tier = ZenvoLorTier.FREE,
            status = if (signedIn.refreshing) CommercialAccessStatus.VERIFYING else CommercialAccessStatus.VERIFICATION_FAILED,
        )
        // Rejects a receipt from another auth epoch or one not valid for this account.
        if (
            cached.authEpoch != state.authEpoch ||
            !cached.snapshot.isValidFor(signedIn.account.id)
        ) {
            return evaluateResult(signedIn, state, ZenvoLorTier.FREE, CommercialAccessStatus.VERIFICATION_FAILED)
        }
        val verifiedAt = cached.verifiedAtElapsedMillis
        val now = readNow()
        // Negative or backwards timestamps fail here instead of yielding a negative age.
        if (verifiedAt < 0L || now < 0L || now < verifiedAt) {
            return evaluateResult(signedIn, state, ZenvoLorTier.FREE, CommercialAccessStatus.VERIFICATION_FAILED)
        }
        val age = now - verifiedAt
        // At an age of exactly 43,200,000 ms access is already expired.
        if (age >= VERIFICATION_CEILING_MILLIS) {
            return evaluateResult(
                signedIn,
                state,
                ZenvoLorTier.FREE,
                CommercialAccessStatus.VERIFICATION_EXPIRED,
                verifiedAtElapsedMillis = verifiedAt,
                remainingMillis = 0L,
            )
        }
        // LIVE outranks PLUS when both flags are set.
        val tier = if (cached.snapshot.live) ZenvoLorTier.LIVE else if (cached.snapshot.plus) ZenvoLorTier.PLUS else ZenvoLorTier.FREE
        val status = when {
            // Unavailable takes precedence over refreshing.
            entitlements.failure == ApiFailure.Unavailable -> CommercialAccessStatus.OFFLINE_GRACE
            signedIn.refreshing -> CommercialAccessStatus.REFRESHING
            else -> CommercialAccessStatus.FRESH
        }
        // An age of 3,600,000 leaves 39,600,000 ms, which the timer loop waits out.
        return evaluateResult(
            signedIn,
            state,
            tier,
            status,
            verifiedAtElapsedMillis = verifiedAt,
            remainingMillis = VERIFICATION_CEILING_MILLIS - age,
        )
    }

    private fun evaluateResult(
        signedIn: AccountState.SignedIn?,
        state: AccountState,
        tier: ZenvoLorTier,
        status: CommercialAccessStatus,
        verifiedAtElapsedMillis: Long? = null,
        remainingMillis: Long? = null,
    ): EffectiveAccess =
        EffectiveAccess(
            tier = tier,
            allowedFeatures = ZenvoLorFeature.entries.filterTo(mutableSetOf()) { tier.includes(it.requiredTier) },
            plusAllowed = tier.includes(ZenvoLorTier.PLUS),
            liveAllowed = tier.includes(ZenvoLorTier.LIVE),
            status = status,
            userId = signedIn?.account?.id,
            authEpoch = state.authEpoch,
            verifiedAtElapsedMillis = verifiedAtElapsedMillis,
            remainingMillis = remainingMillis,
        )

    companion object {
        // 12 hours, which is 43,200,000 ms.
        const val VERIFICATION_CEILING_MILLIS = 12L * 60L * 60L * 1_000L
    }
}
