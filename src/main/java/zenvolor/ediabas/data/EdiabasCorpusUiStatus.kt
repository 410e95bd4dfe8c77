/*
 * Corpus states for display, covering install progress, readiness and failure outcomes.
 */
package zenvolor.ediabas.data

enum class EdiabasCorpusUiStatus {
    NOT_INSTALLED,
    VALIDATING,
    INSTALLING,
    READY,
    PARTIALLY_READY,
    INVALID,
    INCOMPATIBLE,
    IMPORT_FAILED,
}
