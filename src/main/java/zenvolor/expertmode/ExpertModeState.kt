/*
 * Expert Mode states: off, awaiting warning acknowledgement, or active since an epoch-millisecond
 * time.
 */
package zenvolor.expertmode

import zenvolor.entitlement.ZenvoLorFeature

sealed class ExpertModeState {
    object Disabled : ExpertModeState()
    data class PendingWarning(val feature: ZenvoLorFeature) : ExpertModeState()
    data class Active(val enabledAt: Long) : ExpertModeState()
}
