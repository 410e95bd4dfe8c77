/*
 * Carries a serializable vehicle description in which every field is nullable and defaults to
 * null.
 */
package zenvolor.diagnostic

import kotlinx.serialization.Serializable

@Serializable
data class LayeredVehicleFingerprint(
    val year: Int? = null,
    val make: String? = null,
    val model: String? = null,
    val profileId: String? = null,
    val confidence: String? = null,
)
