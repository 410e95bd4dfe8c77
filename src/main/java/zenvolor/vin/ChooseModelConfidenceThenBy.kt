/*
 * Orders pattern matches by the base comparator and, only when the base reports a tie, by
 * confidence ascending, so lower confidence comes first.
 */
package zenvolor.vin

/** **`thenBy { confidence }`** po komparatorze bazowym. */
class ChooseModelConfidenceThenBy<T>(
    private val base: Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch>
) : Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch> {
    override fun compare(
        a: CorgiOfflineVinDecoder.CorgiPatternMatch,
        b: CorgiOfflineVinDecoder.CorgiPatternMatch
    ): Int = base.compare(a, b).let { first ->
        if (first != 0) first else compareValues(a.confidence, b.confidence)
    }
}
