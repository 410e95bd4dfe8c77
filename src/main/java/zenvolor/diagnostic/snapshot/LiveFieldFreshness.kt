package zenvolor.diagnostic.snapshot

import kotlinx.serialization.Serializable

/** Freshness of a live diagnostic reading. */
@Serializable
enum class LiveFieldFreshness { FRESH, CARRIED, UNAVAILABLE }
