/*
 * Names the follow-up a probe result points to, with RETRY as the default.
 */
package zenvolor.ui.settings

/** Short, scoped next-step. */
enum class ProbeRecommendedAction {
    RETRY,
    CHANGE_ADAPTER,
    OPEN_SETTINGS,
    OPEN_BLUETOOTH_SETTINGS,
    CHECK_WIFI,
    GRANT_USB,
    CHECK_POWER,
    UNSUPPORTED,
}
