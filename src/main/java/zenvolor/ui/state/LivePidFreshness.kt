/*
 * Four states describing how current a live PID reading is.
 */
package zenvolor.ui.state

enum class LivePidFreshness {
    FRESH,
    RETAINED,
    STALE,
    UNAVAILABLE
}
