package zenvolor.ediabas.data

/** Outcome of an import/replace operation: the resulting state plus whether it installed a corpus. */
data class EdiabasCorpusOperationResult(
    val state: EdiabasCorpusUiState,
    val succeeded: Boolean,
)
