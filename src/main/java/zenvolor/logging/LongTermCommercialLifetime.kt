/*
 * Decides whether a long-term logging session may still take samples, and keeps its one close
 * request and its result. admit checks access up front. acceptsNewSamples rechecks access on each
 * call and stops accepting for good once a check fails; requestClose stops it the same way. All
 * state is read and written under the instance lock.
 */
package zenvolor.logging

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.EffectiveAccess
import zenvolor.entitlement.FeatureGatekeeper

/**
 * Built only through admit, so admission is null only when gate is not a CommercialAccessSource.
 */
internal class LongTermCommercialLifetime private constructor(
    private val gate: FeatureGatekeeper,
    private val admission: CommercialAdmission?,
    private val generation: Long,
) {
    private var accepting = true
    private var closeRequest: CloseRequest? = null
    private var completion: LongTermLogResult? = null

    @Synchronized
    fun freeze() { accepting = false }

    /** Requests terminal close exactly once; later calls return and reuse the same request. */
    @Synchronized
    fun requestClose(
        endedAt: Long,
        activeDtcs: List<String>,
        pendingDtcs: List<String>,
        milOn: Boolean,
    ): CloseRequest {
        freeze()
        // toList copies the caller's lists. A second call ignores its new arguments and returns
        // the stored request.
        return closeRequest ?: CloseRequest(
            endedAt, activeDtcs.toList(), pendingDtcs.toList(), milOn,
        ).also { closeRequest = it }
    }

    /**
     * Overwrites any earlier result; closeCompletion returns null until this is called.
     */
    @Synchronized fun recordCompletion(result: LongTermLogResult) { completion = result }
    @Synchronized fun closeCompletion(): LongTermLogResult? = completion

    /** Revalidates access for long-term logging; once it is lost, no further samples are accepted. */
    @Synchronized
    fun acceptsNewSamples(): Boolean {
        if (!accepting) return false
        val dynamic = gate as? CommercialAccessSource
        val allowed = if (dynamic == null) {
            gate.isAllowed(ZenvoLorFeature.LONG_TERM_LOGGING)
        } else {
            val issued = admission
            issued != null &&
                dynamic.isCurrent(issued) &&
                dynamic.evaluateNow().let { state ->
                    // Access must still match the generation, user and auth epoch seen at admission.
                    state.allowedFeatures.contains(ZenvoLorFeature.LONG_TERM_LOGGING) &&
                        state.liveRevocationGeneration == generation &&
                        state.userId == issued.userId && state.authEpoch == issued.authEpoch
                }
        }
        // One failed check freezes the lifetime, so later calls return false without querying the
        // gate.
        if (!allowed) accepting = false
        return allowed
    }

    data class CloseRequest(
        val endedAt: Long,
        val activeDtcs: List<String>,
        val pendingDtcs: List<String>,
        val milOn: Boolean,
    )

    companion object {
        /** Gates that are not a CommercialAccessSource are checked only through isAllowed, with generation 0. */
        fun admit(gate: FeatureGatekeeper): LongTermCommercialLifetime? {
            val dynamic = gate as? CommercialAccessSource
            // Generation is read before admit, so a change later seen by evaluateNow fails the
            // generation check in acceptsNewSamples.
            val generation = dynamic?.liveRevocationGeneration ?: 0L
            val admission = dynamic?.admit(ZenvoLorFeature.LONG_TERM_LOGGING)
            if (!gate.isAllowed(ZenvoLorFeature.LONG_TERM_LOGGING)) return null
            if (dynamic != null && admission == null) return null
            val lifetime = LongTermCommercialLifetime(gate, admission, generation)
            // Runs the full check once right away; if it fails, admit returns null rather than a
            // frozen instance.
            return lifetime.takeIf { it.acceptsNewSamples() }
        }
    }
}
