package zenvolor.reasoning

/**
 * Direction of a trend in signal values over time.
 */
enum class SignalTrendDirection {
    /** Values are generally increasing. */
    RISING,

    /** Values are generally decreasing. */
    FALLING,

    /** Values are roughly constant with minimal variation. */
    STABLE,

    /** Values have meaningful variation but no clear directional trend. */
    FLUCTUATING,

    /** Not enough data to determine a trend. */
    INSUFFICIENT_DATA,
}
