/*
 * Parses a raw EDIABAS result string as an integer or decimal, applies the scale and offset,
 * converts between pressure units and renders the value as plain decimal text. The constructor
 * rejects blank units, non-finite scale or offset, and unit pairs missing from
 * SUPPORTED_CONVERSIONS. Because of that check, normalize only meets pairs that convertUnit can
 * handle. normalize reports bad input or a non-finite result as null rather than throwing.
 */
package zenvolor.ediabas.host

import java.math.BigDecimal

/** Conservative numeric normalization for one resolver-approved raw result field. */
data class EdiabasApprovedResultField(
    val rawType: RawEdiabasResultType,
    val rawUnit: String,
    val normalizedUnit: String,
    val scale: Double = 1.0,
    val offset: Double = 0.0,
) {
    init {
        require(rawUnit.isNotBlank() && normalizedUnit.isNotBlank())
        require(scale.isFinite() && offset.isFinite())
        // SUPPORTED_CONVERSIONS and the when in convertUnit must list the same pairs. A pair added
        // only to the set passes construction, but convertUnit then throws, so every normalize
        // call returns null.
        require(isSupportedConversion(rawUnit, normalizedUnit))
    }

    /**
     * runCatching turns NumberFormatException from parsing, and the exception from convertUnit,
     * into null.
     */
    fun normalize(raw: String): String? = runCatching {
        val number = when (rawType) {
            // Fractional text such as "1.5" fails toLong, so an INTEGER field returns null for it.
            RawEdiabasResultType.INTEGER -> raw.trim().toLong().toDouble()
            RawEdiabasResultType.DECIMAL -> raw.trim().toDouble()
        }
        // Scale and offset apply in the raw unit, before conversion. For example, raw "12" with
        // scale 0.5, offset 1 and bar_abs to kPa_abs gives (6 + 1) * 100 = 700.0, which is
        // rendered as "700".
        val converted = convertUnit(number * scale + offset, rawUnit, normalizedUnit)
        if (converted.isFinite()) formatNormalized(converted) else null
    }.getOrNull()

    private fun convertUnit(value: Double, from: String, to: String): Double {
        if (from == to) return value
        return when (from to to) {
            "bar_abs" to "kPa_abs", "bar_gauge" to "kPa_gauge" -> value * 100.0
            "kPa_abs" to "bar_abs", "kPa_gauge" to "bar_gauge" -> value * 0.01
            "psi_abs" to "kPa_abs", "psi_gauge" to "kPa_gauge" -> value * 6.894_757_293
            "kPa_abs" to "psi_abs", "kPa_gauge" to "psi_gauge" -> value * 0.14503773773375087
            "mbar_abs" to "kPa_abs", "mbar_gauge" to "kPa_gauge" -> value * 0.1
            "kPa_abs" to "mbar_abs", "kPa_gauge" to "mbar_gauge" -> value * 10.0
            else -> throw IllegalArgumentException("unsupported EDIABAS unit conversion: $from -> $to")
        }
    }

    private fun isSupportedConversion(from: String, to: String): Boolean =
        from == to || (from to to) in SUPPORTED_CONVERSIONS

    /** Avoid exponent forms in compact DTO fields, e.g. 600.0015 kPa -> "600.0015". */
    private fun formatNormalized(value: Double): String =
        BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

    private companion object {
        val SUPPORTED_CONVERSIONS = setOf(
            "bar_abs" to "kPa_abs",
            "bar_gauge" to "kPa_gauge",
            "kPa_abs" to "bar_abs",
            "kPa_gauge" to "bar_gauge",
            "psi_abs" to "kPa_abs",
            "psi_gauge" to "kPa_gauge",
            "kPa_abs" to "psi_abs",
            "kPa_gauge" to "psi_gauge",
            "mbar_abs" to "kPa_abs",
            "mbar_gauge" to "kPa_gauge",
            "kPa_abs" to "mbar_abs",
            "kPa_gauge" to "mbar_gauge",
        )
    }
}
