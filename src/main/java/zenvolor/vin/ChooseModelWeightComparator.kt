/*
 * Orders pattern matches by elementWeight ascending, lightest first, and adds no tie-break of its
 * own.
 */
package zenvolor.vin

/** Porównuje **`elementWeight`** dopasowań (**rosnąco**). */
class ChooseModelWeightComparator<T> : Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch> {
    override fun compare(
        a: CorgiOfflineVinDecoder.CorgiPatternMatch,
        b: CorgiOfflineVinDecoder.CorgiPatternMatch
    ): Int =
        compareValues(a.elementWeight, b.elementWeight)
}
