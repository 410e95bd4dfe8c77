/*
 * Serializable per-command record of observed and presented values, with their freshness, miss
 * count and support state.
 */
package zenvolor.diagnostic.snapshot

import kotlinx.serialization.Serializable

@Serializable
data class LiveFieldSnapshot(
    val command: String,
    val observedValue: String?,
    val presentedValue: String?,
    val freshness: LiveFieldFreshness,
    val missCount: Int,
    val supportState: LiveFieldSupportState,
)
