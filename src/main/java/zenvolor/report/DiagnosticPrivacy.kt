/*
 * Replaces MAC-address-shaped text first, then standalone 17-character VIN-shaped runs (digits and
 * letters except I, O, Q), with fixed placeholders.
 */
package zenvolor.report

import kotlin.text.Regex

internal object DiagnosticPrivacy {
    private val MacAddress = Regex(
        "(?i)(?<![0-9a-f])(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}(?![0-9a-f])"
    )
    private val FullVin = Regex("(?i)(?<![a-z0-9])[a-hj-npr-z0-9]{17}(?![a-z0-9])")

    fun redact(value: String): String =
        FullVin.replace(MacAddress.replace(value, "[REDACTED_MAC]"), "[REDACTED_VIN]")
}
