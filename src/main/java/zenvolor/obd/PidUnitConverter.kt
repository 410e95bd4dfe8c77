/*
 * Converts a finite value between a fixed set of unit-label pairs, returning it unchanged when
 * both labels match and throwing IllegalArgumentException for any unlisted pair.
 */
package zenvolor.obd

/** Mathematical unit conversion only: no ECU decoding and no hidden rounding. */
object PidUnitConverter {
    fun convert(value: Double, canonicalUnit: String, displayUnit: String): Double {
        require(value.isFinite())
        if (canonicalUnit == displayUnit) return value
        // Pairs match only exactly as written, so kPa to psi_abs throws; each reverse direction
        // divides by the same factor, e.g. 100 km/h gives about 62.137 MPH.
        return when (canonicalUnit to displayUnit) {
            "°C" to "°F" -> value * 9.0 / 5.0 + 32.0
            "°F" to "°C" -> (value - 32.0) * 5.0 / 9.0
            "km/h" to "MPH" -> value * 0.621371192237
            "MPH" to "km/h" -> value / 0.621371192237
            "km" to "mi" -> value * 0.621371192237
            "mi" to "km" -> value / 0.621371192237
            "kPa" to "psi", "kPa_abs" to "psi_abs" -> value * 0.145037737744
            "psi" to "kPa", "psi_abs" to "kPa_abs" -> value / 0.145037737744
            "L/h" to "gal_us/h" -> value * 0.264172052375
            "gal_us/h" to "L/h" -> value / 0.264172052375
            else -> throw IllegalArgumentException(
                "unsupported PID unit conversion: $canonicalUnit -> $displayUnit"
            )
        }
    }
}
