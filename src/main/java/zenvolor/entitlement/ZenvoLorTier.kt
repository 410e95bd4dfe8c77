/*
 * Subscription tiers from lowest to highest, ordered through includes.
 */
package zenvolor.entitlement

enum class ZenvoLorTier {
    FREE,
    PLUS,
    LIVE
}
