package zenvolor.ediabas.host

/** Corpus access state reported by the EDIABAS host. */
sealed interface EdiabasHostCorpusAccess {
    data class Ready(
        val hostEcuDirectory: String,
        val corpusFingerprint: String,
    ) : EdiabasHostCorpusAccess

    data class Unavailable(val detail: String) : EdiabasHostCorpusAccess
    /**
     * Kept separate from Unavailable, so callers can tell a lost transport from an unavailable
     * corpus.
     */
    data class TransportLost(val detail: String) : EdiabasHostCorpusAccess
}
