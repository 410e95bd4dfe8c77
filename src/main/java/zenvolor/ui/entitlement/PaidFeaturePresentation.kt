/*
 * Badge text and lock flag for one paid feature.
 */
package zenvolor.ui.entitlement

data class PaidFeaturePresentation(
    val badge: String,
    val locked: Boolean,
)
