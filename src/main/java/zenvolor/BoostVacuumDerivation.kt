@file:JvmName("BoostVacuumDisplayKt")

package zenvolor

import zenvolor.ui.state.PressureUnit

import java.util.Locale

import kotlin.math.absoluteValue
import kotlin.text.toDoubleOrNull

/**
 * Derives a boost/vacuum reading from absolute manifold pressure (`010B`) and
 * barometric pressure (`0133`): a non-negative delta (manifold at or above
 * ambient) is reported as boost, a negative delta as vacuum shown in inHg.
 * Boost values honor the selected [pressureUnit] (psi or bar); missing or
 * unparsable inputs yield `"Boost/Vacuum"` / `"--"`.
 *
 * Expects kPa for `010B` and `0133`.
 */
fun deriveBoostVacuumDisplay(
    liveValues: Map<String, String>,
    pressureUnit: PressureUnit = PressureUnit.PSI,
): BoostVacuumDisplay {
    val deltaKpa = deriveBoostVacuumKpa(liveValues)
    return if (deltaKpa == null) {
        BoostVacuumDisplay(name = "Boost/Vacuum", value = "--", unit = "")
    } else if (deltaKpa < 0.0) {
        BoostVacuumDisplay(
            name = "Vacuum",
            value = deltaKpa.absoluteValue.times(KpaToInHg).formatFixed(1),
            unit = "inHg",
        )
    } else {
        when (pressureUnit) {
            PressureUnit.PSI -> BoostVacuumDisplay(
                name = "Boost",
                value = (deltaKpa * KpaToPsi).formatFixed(1),
                unit = "psi",
            )

            // 100 kPa is one bar, so a 50 kPa delta shows "0.50".
            PressureUnit.BAR -> BoostVacuumDisplay(
                name = "Boost",
                value = (deltaKpa / 100.0).formatFixed(2),
                unit = "bar",
            )
        }
    }
}

/**
 * Null if either key is absent or not numeric; 150 and 100 kPa give 50.
 */
fun deriveBoostVacuumKpa(liveValues: Map<String, String>): Double? {
    val manifoldKpa = liveValues["010B"]?.toDoubleOrNull() ?: return null
    val ambientKpa = liveValues["0133"]?.toDoubleOrNull() ?: return null
    return manifoldKpa - ambientKpa
}

private const val KpaToInHg = 0.2953
private const val KpaToPsi = 0.145038

/**
 * Locale.US keeps a period as the decimal separator, so the output never depends on the device
 * locale.
 */
private fun Double.formatFixed(decimals: Int): String =
    "%.${decimals}f".format(Locale.US, this)
