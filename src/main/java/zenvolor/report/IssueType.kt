/*
 * Issue categories, each paired with a fixed human-readable display label.
 */
package zenvolor.report

enum class IssueType(val displayLabel: String) {
    CONNECTION_ISSUE("Connection issue"),
    ADAPTER_ISSUE("Adapter issue"),
    WRONG_MISSING_SENSOR("Wrong/missing sensor"),
    GAUGE_TILE_ISSUE("Gauge/tile issue"),
    CODE_READING_ISSUE("Code reading issue"),
    CODE_CLEARING_ISSUE("Code clearing issue"),
    VEHICLE_DETECTION_ISSUE("Vehicle detection issue"),
    /**
     * Unlike most entries, this name lacks the ISSUE suffix, though its label ends in "issue".
     */
    MOTORCYCLE_POWERSPORTS("Motorcycle/Powersports issue"),
    APP_UI_ISSUE("App/UI issue"),
    OTHER("Other"),
}
