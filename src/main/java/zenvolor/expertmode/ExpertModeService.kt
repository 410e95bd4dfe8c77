/*
 * Runs Expert Mode through Disabled, PendingWarning and Active states, gated by a
 * FeatureGatekeeper. requestEnable checks the gate; when the gatekeeper is also a
 * CommercialAccessSource, it records an admission and revocation generation, then moves to
 * PendingWarning so acknowledgeWarning can reach Active. Reading state, isActive,
 * acknowledgeWarning and access-change callbacks all revalidate that admission and drop back to
 * Disabled once it is no longer current. Every change happens under one lock, and after close,
 * enabling is always refused.
 */
package zenvolor.expertmode

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.EffectiveAccess
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.entitlement.requiredTier
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ExpertModeService(
    private val gatekeeper: FeatureGatekeeper,
) : AutoCloseable {
    private val lock = Any()
    private var admission: CommercialAdmission? = null
    private var activationGeneration: Long? = null
    private var closed = false
    private val _state = MutableStateFlow<ExpertModeState>(ExpertModeState.Disabled)
    val state: StateFlow<ExpertModeState>
        get() {
            // Revalidates before handing out the flow, so a revoked admission shows as Disabled to
            // the reader.
            refreshEffectiveState()
            return _state
        }

    /** Checks the gate first, then moves to the pending warning state. */
    fun requestEnable(): ExpertModeEnableResult = synchronized(lock) {
        // A closed service returns a synthetic block without touching state.
        if (closed) return blocked()
        when (val gateResult = gatekeeper.require(ZenvoLorFeature.EXPERT_MODE)) {
            is FeatureGateResult.Blocked -> {
                // Clears any earlier admission so a failed gate never leaves a stale pending or
                // active state.
                disable()
                return ExpertModeEnableResult.Blocked(gateResult)
            }
            FeatureGateResult.Allowed -> { /* continue */ }
        }
        // Without a CommercialAccessSource, admission and generation stay null and
        // currentAdmission relies on isAllowed alone.
        admission = (gatekeeper as? CommercialAccessSource)?.admit(ZenvoLorFeature.EXPERT_MODE)
        activationGeneration = (gatekeeper as? CommercialAccessSource)?.revocationGeneration
        // Rechecks straight away, so a null admission or a generation that moved after admit
        // blocks the request.
        if (!currentAdmission()) {
            disable()
            return blocked()
        }
        _state.value = ExpertModeState.PendingWarning(ZenvoLorFeature.EXPERT_MODE)
        ExpertModeEnableResult.ShowWarning
    }

    /** Activates Expert Mode if the warning is still pending. */
    fun acknowledgeWarning() {
        synchronized(lock) {
            // Refresh first so a warning whose admission was revoked cannot be promoted to Active.
            refreshEffectiveState()
            if (_state.value is ExpertModeState.PendingWarning) {
                _state.value = ExpertModeState.Active(System.currentTimeMillis())
            }
        }
    }

    /** Drops the admission and returns to the disabled state. */
    fun disable() = synchronized(lock) {
        admission = null
        activationGeneration = null
        _state.value = ExpertModeState.Disabled
    }

    /**
     * Builds a Blocked result from the feature's own required tier for cases where no gate result
     * exists.
     */
    private fun blocked(): ExpertModeEnableResult.Blocked = ExpertModeEnableResult.Blocked(
        FeatureGateResult.Blocked(ZenvoLorFeature.EXPERT_MODE.requiredTier, ZenvoLorFeature.EXPERT_MODE),
    )

    private fun currentAdmission(): Boolean {
        if (closed || !gatekeeper.isAllowed(ZenvoLorFeature.EXPERT_MODE)) return false
        val source = gatekeeper as? CommercialAccessSource ?: return true
        // Example: generation 3 captured at enable, source now at 4, so this is false and the
        // state is reset on the next refresh.
        return activationGeneration == source.revocationGeneration &&
            admission?.let(source::isCurrent) == true
    }

    internal fun refreshEffectiveState() = synchronized(lock) {
        // Disabled is skipped so idle reads never query the gatekeeper; the nested synchronized is
        // reentrant on the JVM.
        if (_state.value != ExpertModeState.Disabled && !currentAdmission()) {
            disable()
        }
    }

    internal fun onCommercialAccessChanged(@Suppress("UNUSED_PARAMETER") access: EffectiveAccess) = synchronized(lock) {
        refreshEffectiveState()
    }

    override fun close() = synchronized(lock) {
        // Never reset, so every later requestEnable is blocked and refreshes keep the state
        // Disabled.
        closed = true
        disable()
    }

    /** Returns true only if Expert Mode is currently active (not just pending warning). */
    fun isActive(): Boolean = synchronized(lock) {
        refreshEffectiveState()
        _state.value is ExpertModeState.Active
    }
}
