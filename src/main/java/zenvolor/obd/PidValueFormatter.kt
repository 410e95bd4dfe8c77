/*
 * Rounds finite doubles to 0–6 decimals, canonical output always using Locale.US and localized
 * output the caller's locale.
 */
package zenvolor.obd

import java.util.Locale

/** Canonical export is locale-invariant; display formatting is bounded and local. */
object PidValueFormatter {
    fun canonical(value: Double, precision: Int): String =
        format(value, precision, Locale.US)

    fun localized(value: Double, precision: Int, locale: Locale): String =
        format(value, precision, locale)

    private fun format(value: Double, precision: Int, locale: Locale): String {
        require(value.isFinite())
        require(precision in 0..6)
        // E.g. 3.14159 at precision 2 gives 3.14 canonically but 3,14 in a French locale.
        return "%.${precision}f".format(locale, value)
    }
}
