/*
 * Wraps a feature permission so it can be rechecked later. capture admits a commercial gate once,
 * and isCurrent then rechecks both the gate and the stored admission.
 */
package zenvolor.reasoning

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGatekeeper

class ReasoningOperation private constructor(
    private val gate: FeatureGatekeeper,
    val feature: ZenvoLorFeature,
    private val admission: CommercialAdmission?
) {
    /**
     * Two non-commercial gates are interchangeable, but a commercial gate matches only the
     * identical instance.
     */
    fun canUse(policy: FeatureGatekeeper): Boolean =
        (gate !is CommercialAccessSource && policy !is CommercialAccessSource) || gate === policy

    fun sharesOwner(other: ReasoningOperation): Boolean =
        canUse(other.gate) && admission?.userId == other.admission?.userId &&
            admission?.authEpoch == other.admission?.authEpoch

    fun isCurrent(): Boolean {
        if (!gate.isAllowed(feature)) return false
        val commercial = gate as? CommercialAccessSource ?: return true
        return admission != null && commercial.isCurrent(admission)
    }

    companion object {
        fun capture(gate: FeatureGatekeeper, feature: ZenvoLorFeature): ReasoningOperation? {
            val commercial = gate as? CommercialAccessSource
            val admission = commercial?.admit(feature)
            // Returns null when a commercial gate refuses admission.
            if (commercial != null && admission == null) return null
            // Also returns null when the feature is not allowed at capture time.
            return ReasoningOperation(gate, feature, admission).takeIf { it.isCurrent() }
        }
    }
}
