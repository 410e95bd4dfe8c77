/*
 * Tells how a live reading was obtained: as a raw signal, as an absolute pressure, or as a derived
 * gauge pressure.
 */
package zenvolor.ui.state

enum class LivePidValueKind {
    RAW_SIGNAL,
    ABSOLUTE_PRESSURE,
    DERIVED_GAUGE_PRESSURE
}
