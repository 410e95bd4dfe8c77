/*
 * Serializable record pairing a profile identifier with a display name.
 */
package zenvolor.diagnostic

import kotlinx.serialization.Serializable

@Serializable
data class LayeredDiagnosticProfileEvidence(
    val profileId: String,
    val displayName: String,
)
