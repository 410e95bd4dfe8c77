/*
 * Orders pattern rows by the base comparator, then by pattern in natural ascending order when the
 * base reports a tie.
 */
package zenvolor.vin

/** Tie-break wierszy: **`thenBy { pattern }`** po komparatorze bazowym. */
class PatternRowPatternThenBy<T>(
    private val base: Comparator<CorgiOfflineVinDecoder.PatternRow>
) : Comparator<CorgiOfflineVinDecoder.PatternRow> {
    override fun compare(
        a: CorgiOfflineVinDecoder.PatternRow,
        b: CorgiOfflineVinDecoder.PatternRow
    ): Int = base.compare(a, b).let { c ->
        if (c != 0) {
            c
        } else {
            // Reached only on a base tie; rows with equal patterns still compare as 0.
            compareValues(a.pattern, b.pattern)
        }
    }
}
