/*
 * Breaks ties left by the base comparator on confidence, highest first.
 */
package zenvolor.vin

/** **`thenByDescending { confidence }`** po komparatorze bazowym. */
class PatternMatchConfidenceThenByDescending<T>(
    private val base: Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch>
) : Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch> {
    /**
     * Arguments to compareValues are swapped to reverse the order: confidences 0.9 for a and 0.4
     * for b give a negative result, so a sorts first.
     */
    override fun compare(
        a: CorgiOfflineVinDecoder.CorgiPatternMatch,
        b: CorgiOfflineVinDecoder.CorgiPatternMatch
    ): Int = base.compare(a, b).let { first ->
        if (first != 0) first else compareValues(b.confidence, a.confidence)
    }
}
