/*
 * Orders pattern matches by elementWeight descending, heaviest first; equal weights return 0 and
 * stay tied.
 */
package zenvolor.vin

/** Uporządkowanie dopasowań: **`elementWeight`** malejąco. */
class PatternMatchWeightDescending<T> : Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch> {
    override fun compare(
        a: CorgiOfflineVinDecoder.CorgiPatternMatch,
        b: CorgiOfflineVinDecoder.CorgiPatternMatch
    ): Int =
        compareValues(b.elementWeight, a.elementWeight)
}
