/*
 * Turns the access flags into feature badges. plusFeature and liveFeature pass the given label to
 * paidFeaturePresentation, and the badge is locked when plusAllowed or liveAllowed is false.
 */
package zenvolor.ui.entitlement

data class CommercialAccessPresentation(
    val plusAllowed: Boolean = false,
    val liveAllowed: Boolean = false,
    val status: CommercialAccessUiStatus = CommercialAccessUiStatus.SIGNED_OUT,
    val remainingMillis: Long? = null,
) {
    fun plusFeature(label: String): PaidFeaturePresentation {
        return paidFeaturePresentation(label, plusAllowed)
    }

    fun liveFeature(label: String): PaidFeaturePresentation {
        return paidFeaturePresentation(label, liveAllowed)
    }
}
