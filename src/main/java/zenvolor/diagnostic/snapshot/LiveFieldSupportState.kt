/*
 * Serializable support classification given to each command in a live field snapshot.
 */
package zenvolor.diagnostic.snapshot

import kotlinx.serialization.Serializable

@Serializable
enum class LiveFieldSupportState { SUPPORTED, TRANSIENTLY_MISSING, CONFIRMED_UNSUPPORTED }
