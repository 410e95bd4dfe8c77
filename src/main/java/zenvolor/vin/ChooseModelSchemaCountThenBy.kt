package zenvolor.vin

/** **`thenBy` po liczbie patternów schematu** (rosnąco), po komparatorze bazowym. */
class ChooseModelSchemaCountThenBy<T>(
    private val base: Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch>,
    private val schemaPatternCount: Map<String, Int>
) : Comparator<CorgiOfflineVinDecoder.CorgiPatternMatch> {
    /**
     * Consulted only when base ties; the schema with fewer patterns sorts first, e.g. count 2
     * before 5.
     */
    override fun compare(
        a: CorgiOfflineVinDecoder.CorgiPatternMatch,
        b: CorgiOfflineVinDecoder.CorgiPatternMatch
    ): Int = base.compare(a, b).let { first ->
        if (first != 0) {
            first
        } else {
            val ca = schemaPatternCount[a.schemaName] ?: 0
            val cb = schemaPatternCount[b.schemaName] ?: 0
            // schema without a count is treated as 0
            compareValues(ca, cb)
        }
    }
}
