/*
 * Turns the stream of access snapshots into UI presentations. Each new snapshot restarts an inner
 * flow that evaluates access and emits at once. While Plus or Live is allowed and a remaining time
 * is known, it then re-evaluates and emits once per second, so a countdown can tick.
 * transformLatest cancels the running ticker as soon as another snapshot arrives. The mapping
 * converts statuses one to one, except FRESH, which is split by tier.
 */
package zenvolor.entitlement

import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.entitlement.CommercialAccessUiStatus
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.transformLatest

fun CommercialAccessSource.accountPresentationUpdates(): Flow<CommercialAccessPresentation> =
    access.transformLatest {
        emitAll(
            flow {
                // The collected snapshot itself is not used; evaluateNow supplies every emitted
                // value.
                var evaluated = evaluateNow()
                emit(evaluated.toCommercialAccessPresentation())
                // The loop ends once both tiers are denied or remainingMillis turns null, and the
                // flow then stays idle until the next snapshot.
                while ((evaluated.plusAllowed || evaluated.liveAllowed) &&
                    evaluated.remainingMillis != null
                ) {
                    delay(1_000L)
                    evaluated = evaluateNow()
                    emit(evaluated.toCommercialAccessPresentation())
                }
            }
        )
    }

fun EffectiveAccess.toCommercialAccessPresentation(): CommercialAccessPresentation =
    CommercialAccessPresentation(
        plusAllowed = plusAllowed,
        liveAllowed = liveAllowed,
        status = when (status) {
            CommercialAccessStatus.SIGNED_OUT -> CommercialAccessUiStatus.SIGNED_OUT
            CommercialAccessStatus.RESTORING -> CommercialAccessUiStatus.RESTORING
            CommercialAccessStatus.VERIFYING -> CommercialAccessUiStatus.VERIFYING
            // Live is checked before Plus, so a snapshot that allows both maps to FRESH_LIVE.
            CommercialAccessStatus.FRESH -> when {
                liveAllowed -> CommercialAccessUiStatus.FRESH_LIVE
                plusAllowed -> CommercialAccessUiStatus.FRESH_PLUS
                else -> CommercialAccessUiStatus.FRESH_FREE
            }
            CommercialAccessStatus.REFRESHING -> CommercialAccessUiStatus.REFRESHING
            CommercialAccessStatus.OFFLINE_GRACE -> CommercialAccessUiStatus.OFFLINE_GRACE
            CommercialAccessStatus.VERIFICATION_EXPIRED ->
                CommercialAccessUiStatus.VERIFICATION_EXPIRED
            CommercialAccessStatus.VERIFICATION_FAILED ->
                CommercialAccessUiStatus.VERIFICATION_FAILED
        },
        remainingMillis = remainingMillis
    )
