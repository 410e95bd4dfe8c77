package zenvolor.ediabas.data

/**
 * Whole-corpus bounds for importing a materialized directory tree.
 * [MAX_FILES] counts all imported files, not files per folder;
 * [MAX_DEPTH] bounds recursion of the directory tree.
 */
object EdiabasCorpusImportLimits {
    const val MAX_FILES: Int = 20000

    /**
     * 256 MiB per file.
     */
    const val MAX_FILE_BYTES: Long = 268435456L

    /**
     * 2 GiB in total, room for eight files at the per-file limit.
     */
    const val MAX_TOTAL_BYTES: Long = 2147483648L

    /** Bounds recursion of the directory tree. */
    const val MAX_DEPTH: Int = 24
}
