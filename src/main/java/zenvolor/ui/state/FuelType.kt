/*
 * Fuel type choices, each carrying the label text shown for it.
 */
package zenvolor.ui.state

enum class FuelType(val label: String) {
    UNKNOWN("Unknown"),
    GAS("Gas"),
    DIESEL("Diesel")
}
