package zenvolor.ui.state

/**
 * Unit choices. [key] is the stored value (and the cluster's UnitsConfig value), [label] is shown
 * in the units dialog.
 */
enum class SpeedUnit(val key: String, val label: String) {
    KMH("kmh", "km/h"),
    MPH("mph", "MPH"),
}

enum class TempUnit(val key: String, val label: String) {
    C("c", "°C"),
    F("f", "°F"),
}

enum class PressureUnit(val key: String, val label: String) {
    BAR("bar", "bar"),
    PSI("psi", "psi"),
}

enum class FuelEconomyUnit(val key: String, val label: String) {
    L100KM("l100km", "L/100km"),
    MPG("mpg", "MPG"),
}
