/*
 * Outcome of asking to enable Expert Mode: show the warning next, or blocked with gate details.
 */
package zenvolor.expertmode

import zenvolor.entitlement.FeatureGateResult

sealed class ExpertModeEnableResult {
    object ShowWarning : ExpertModeEnableResult()
    data class Blocked(val gateResult: FeatureGateResult.Blocked) : ExpertModeEnableResult()
}
