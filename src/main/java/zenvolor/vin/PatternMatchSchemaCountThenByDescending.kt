/*
 * Breaks base-comparator ties by the per-schema count from the supplied map, largest count first.
 */
package zenvolor.vin

/** **`thenByDescending` po liczbie dopasowań per `schemaName`**, po komparatorze bazowym. */
class PatternMatchSchemaCountThenByDescending<T>(
    private val base: Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch>,
    private val schemaPatternCount: Map<String, Int>
) : Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch> {
    override fun compare(
        a: CorgiOfflineVinDecoder.CorgiPatternMatch,
        b: CorgiOfflineVinDecoder.CorgiPatternMatch
    ): Int = base.compare(a, b).let { first ->
        if (first != 0) {
            first
        } else {
            // A schemaName missing from the map counts as 0, so it sorts after any schema with a
            // positive count.
            val ca = schemaPatternCount[a.schemaName] ?: 0
            val cb = schemaPatternCount[b.schemaName] ?: 0
            // Swapped arguments give descending order: counts 5 for a and 2 for b yield a negative
            // result, so a comes first.
            compareValues(cb, ca)
        }
    }
}
