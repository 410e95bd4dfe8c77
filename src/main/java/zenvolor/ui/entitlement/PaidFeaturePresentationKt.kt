/*
 * Builds badges that are locked exactly when access is missing, and joins labels, so "Maps" and
 * "Plus" give "Maps - Plus".
 */
@file:JvmName("PaidFeaturePresentationKt")

package zenvolor.ui.entitlement

fun paidFeaturePresentation(
    tierLabel: String,
    hasAccess: Boolean,
): PaidFeaturePresentation {
    return PaidFeaturePresentation(
        badge = tierLabel,
        locked = !hasAccess,
    )
}

fun paidTierLabel(
    label: String,
    tierLabel: String,
): String {
    return "$label - $tierLabel"
}
