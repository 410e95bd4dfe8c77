/*
 * Presents pattern matches as a Kotlin Grouping keyed by schemaName, so eachCount or fold can run
 * per schema.
 */
package zenvolor.vin

import kotlin.collections.Grouping

/** **`groupingBy`** dopasowań po **`schemaName`**. */
class ChooseModelSchemaGrouping(
    private val source: Iterable<CorgiOfflineVinDecoder.CorgiPatternMatch>
) : Grouping<CorgiOfflineVinDecoder.CorgiPatternMatch, String> {
    /**
     * Each grouping operation re-iterates the source.
     */
    override fun sourceIterator(): Iterator<CorgiOfflineVinDecoder.CorgiPatternMatch> = source.iterator()

    override fun keyOf(element: CorgiOfflineVinDecoder.CorgiPatternMatch): String = element.schemaName
}
