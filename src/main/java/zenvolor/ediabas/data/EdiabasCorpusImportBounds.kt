package zenvolor.ediabas.data

/**
 * Whole-corpus budgets for a SAF-materialized corpus: file count, per-file
 * bytes, total bytes and a nesting-depth cap.
 */
data class EdiabasCorpusImportBounds(
    val maxFiles: Int,
    val maxFileBytes: Long,
    val maxTotalBytes: Long,
    val maxDepth: Int,
) {
    init {
        require(maxFiles > 0)
        require(maxFileBytes > 0)
        // A single file of maxFileBytes must always fit within the total budget.
        require(maxTotalBytes >= maxFileBytes)
        // Zero is allowed and permits only files directly in the root folder.
        require(maxDepth >= 0)
    }

    companion object {
        /** The limits declared in [EdiabasCorpusImportLimits]. */
        val Production = EdiabasCorpusImportBounds(
            maxFiles = EdiabasCorpusImportLimits.MAX_FILES,
            maxFileBytes = EdiabasCorpusImportLimits.MAX_FILE_BYTES,
            maxTotalBytes = EdiabasCorpusImportLimits.MAX_TOTAL_BYTES,
            maxDepth = EdiabasCorpusImportLimits.MAX_DEPTH,
        )
    }
}
