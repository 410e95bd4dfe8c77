/*
 * Defines the drive log fuel type choices and their display labels. It also provides a lenient
 * parser that turns enum names, labels or free-form fuel text into a choice, or null.
 */
package zenvolor.ui.drive

import java.util.Locale

/** Fuel type options for drive log vehicle info. */
enum class DriveLogFuelType(
    val label: String,
) {
    GAS("Gas"),
    DIESEL("Diesel"),
    HYBRID("Hybrid"),
    PLUG_IN_HYBRID("Plug-in Hybrid"),
    EV("EV"),
    FLEX_E85("Flex/E85"),
    OTHER("Other"),
    ;

    companion object {
        /** Maps fuel type labels and free-form fuel values into the enum. */
        fun fromLabelOrNull(label: String?): DriveLogFuelType? {
            // A null label becomes "" through orEmpty. That empty value, or whitespace alone,
            // returns null here.
            val normalized = label?.trim()?.lowercase(Locale.ROOT).orEmpty()
            if (normalized.isBlank()) return null

            // The exact match comes first and ignores case, checking both name and label.
            // "plug_in_hybrid" and "Plug-in Hybrid" both give PLUG_IN_HYBRID. "Other" can only be
            // reached this way.
            entries.firstOrNull { entry ->
                entry.name.equals(label?.trim(), ignoreCase = true) ||
                    entry.label.equals(label?.trim(), ignoreCase = true)
            }?.let { return it }

            // The substring rules run in order, and the first match wins. "Plug-in Hybrid
            // Electric" gives PLUG_IN_HYBRID before "hybrid" or "electric" is checked, and "Diesel
            // Hybrid" gives DIESEL. "ev" and "gas" match only as whole values.
            return when {
                "diesel" in normalized -> DIESEL
                "flex" in normalized || "e85" in normalized || "ffv" in normalized -> FLEX_E85
                "plug" in normalized || "phev" in normalized -> PLUG_IN_HYBRID
                "hybrid" in normalized -> HYBRID
                "electric" in normalized || normalized == "ev" || "bev" in normalized -> EV
                "gasoline" in normalized || "petrol" in normalized || normalized == "gas" -> GAS
                else -> null
            }
        }
    }
}
