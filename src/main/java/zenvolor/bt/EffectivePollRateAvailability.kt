package zenvolor.bt

/**
 * Whether an effective poll rate can be shown, and how current it is.
 */
enum class EffectivePollRateAvailability {
    /** Not enough data yet to report an effective poll rate. */
    INSUFFICIENT_DATA,

    /** A current effective poll rate is available. */
    AVAILABLE,

    /** The last effective poll rate is out of date. */
    STALE,
}
