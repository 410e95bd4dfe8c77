/*
 * Enumerates eight recommended actions, from RETRY to UNSUPPORTED, carrying no data or behaviour.
 */
package zenvolor.bt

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
