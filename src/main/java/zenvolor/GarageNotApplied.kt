package zenvolor

import androidx.compose.runtime.MutableState
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.entitlement.ZenvoLorFeature

/**
 * Shows why a garage action was not applied: the Plus message while saved profiles are not
 * allowed for the current tier, otherwise the retry message.
 */
internal fun garageNotApplied(
    policy: FeatureGatekeeper,
    retryMessage: String,
    plusMessage: String,
    actionMessage: MutableState<String>,
) {
    actionMessage.value =
        if (policy.isAllowed(ZenvoLorFeature.SAVABLE_PROFILES)) retryMessage else plusMessage
}
