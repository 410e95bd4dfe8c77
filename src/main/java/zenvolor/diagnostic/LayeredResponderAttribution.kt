/*
 * Serializable attribution: a response ID, a verified flag, and an optional protocol, null by
 * default.
 */
package zenvolor.diagnostic

import kotlinx.serialization.Serializable

@Serializable
data class LayeredResponderAttribution(
    val responseId: String,
    val verified: Boolean,
    val protocol: String? = null,
)
