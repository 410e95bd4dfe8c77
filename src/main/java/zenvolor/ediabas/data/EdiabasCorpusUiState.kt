/*
 * A corpus snapshot for display, where every field except status defaults to zero, null or empty.
 */
package zenvolor.ediabas.data

data class EdiabasCorpusUiState(
    val status: EdiabasCorpusUiStatus,
    val bmwPrgCount: Int = 0,
    val bmwGrpCount: Int = 0,
    val vagEcuFileCount: Int = 0,
    val shortFingerprint: String? = null,
    val declaredBmwPlatforms: Set<String> = emptySet(),
    val detail: String? = null,
)
