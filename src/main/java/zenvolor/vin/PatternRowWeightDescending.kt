/*
 * Orders pattern rows by elementWeight descending, heaviest first, by swapping the arguments to
 * compareValues.
 */
package zenvolor.vin

/** Ordering **`compareByDescending { elementWeight }`** dla wierszy patternów. */
class PatternRowWeightDescending<T> : Comparator<CorgiOfflineVinDecoder.PatternRow> {
    override fun compare(
        a: CorgiOfflineVinDecoder.PatternRow,
        b: CorgiOfflineVinDecoder.PatternRow
    ): Int =
        compareValues(b.elementWeight, a.elementWeight)
}
