/*
 * Serializable enum of the three tiers a compatibility evidence summary carries.
 */
package zenvolor.diagnostic

import kotlinx.serialization.Serializable

@Serializable
enum class CompatibilityEvidenceTier {
    OBSERVED,
    REPEATED,
    VERIFIED_CATALOG,
}
