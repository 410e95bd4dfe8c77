/*
 * Decides whether service functions may run. The gatekeeper must allow EXPERT_MODE, and expert
 * mode must be active when any function requires it. Callers should get an admission from admit()
 * and pass it back into denial(), which returns null when execution is allowed.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.servicefunctions.ServiceFunction
import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.FeatureGatekeeper

class ServiceFunctionCommercialPolicy(
    private val gatekeeper: FeatureGatekeeper,
    private val expertModeActive: () -> Boolean
) {
    fun admit(): CommercialAdmission? {
        return (gatekeeper as? CommercialAccessSource)
            ?.admit(ZenvoLorFeature.EXPERT_MODE)
    }

    fun denial(
        functions: List<ServiceFunction>,
        admission: CommercialAdmission?
    ): ServiceFunctionExecutionBlock? {
        if (!gatekeeper.isAllowed(ZenvoLorFeature.EXPERT_MODE)) {
            return ServiceFunctionExecutionBlock.COMMERCIAL_ACCESS_REQUIRED
        }
        val source = gatekeeper as? CommercialAccessSource
        // A gatekeeper that is a CommercialAccessSource needs a current EXPERT_MODE admission, so
        // a missing, other-feature or stale admission is refused.
        if (source != null && (
                admission == null ||
                    admission.feature != ZenvoLorFeature.EXPERT_MODE ||
                    !source.isCurrent(admission)
                )
        ) {
            return ServiceFunctionExecutionBlock.COMMERCIAL_ACCESS_REQUIRED
        }
        // A gatekeeper without admission support cannot vouch for an admission, so supplying one
        // is refused.
        if (source == null && admission != null) {
            return ServiceFunctionExecutionBlock.COMMERCIAL_ACCESS_REQUIRED
        }
        // Expert mode is only needed when at least one function requires it.
        if (functions.any { it.requiresExpertMode } && !expertModeActive()) {
            return ServiceFunctionExecutionBlock.EXPERT_MODE_REQUIRED
        }
        return null
    }
}
