/*
 * Pairs each vehicle kind with a display label and a settings title, and resolves stored keys to a
 * kind.
 */
package zenvolor.ui.state

enum class VehicleType(val label: String, val settingsLabel: String) {
    CAR("Car", "Car Settings"),
    TRUCK("Truck", "Truck Settings"),
    BIKE("Bike", "Bike Settings");

    companion object {
        /**
         * Matches the enum name ignoring case, so "truck" gives TRUCK; a null or unrecognised key
         * falls back to CAR.
         */
        fun fromKey(key: String?): VehicleType = entries.find { it.name.equals(key, ignoreCase = true) } ?: CAR
    }
}
