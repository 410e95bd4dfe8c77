package zenvolor.obd

import kotlinx.serialization.Serializable

/** Age of the current canonical value. */
@Serializable
enum class SignalFreshness {
    /**
     * Declaration order fixes ordinal and compareTo, while serialized values use constant names.
     */
    FRESH,
    RETAINED,
    STALE,
    UNAVAILABLE,
}
