/*
 * Presents matching patterns as a Kotlin Grouping keyed by schemaName, for counting or folding
 * them per schema.
 */
package zenvolor.vin

import kotlin.collections.Grouping

/** **`groupingBy`** pasujących patternów po **`schemaName`**. */
class PatternMatchSchemaGrouping(
    private val source: Iterable<CorgiOfflineVinDecoder.CorgiPatternMatch>
) : Grouping<CorgiOfflineVinDecoder.CorgiPatternMatch, String> {
    /**
     * A fresh iterator on each call lets several grouping operations reuse one source.
     */
    override fun sourceIterator(): Iterator<CorgiOfflineVinDecoder.CorgiPatternMatch> = source.iterator()

    override fun keyOf(element: CorgiOfflineVinDecoder.CorgiPatternMatch): String = element.schemaName
}
