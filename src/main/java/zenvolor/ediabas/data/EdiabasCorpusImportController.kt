/*
 * Imports a corpus from a local directory through the importer and reports a UI state built from
 * the store's health and manifest. Every public operation ends in stateFrom, which ranks a thrown
 * import first, then overall health, then BMW readiness for the requested platform. A
 * non-installed import result falls back to its own validation, or to the store's health when the
 * import threw.
 */
package zenvolor.ediabas.data

import java.io.File

/**
 * Validates/imports a corpus already materialized to a local directory tree
 * and reports the result as an [EdiabasCorpusUiState].
 *
 * Delegates to the existing [EdiabasDataImporter]/[EdiabasDataStore]
 * import/validation/manifest pipeline rather than re-implementing any of
 * that here.
 */
class EdiabasCorpusImportController(
    private val store: EdiabasDataStore,
    private val importer: EdiabasDataImporter = EdiabasDataImporter(store),
    private val requestedPlatformId: String = "E70",
) {
    /** Reports the persisted state. */
    fun currentState(): EdiabasCorpusUiState =
        stateFrom(store.health(), store.manifest())

    /** Import a corpus from a local directory tree. */
    fun import(sourceRoot: File): EdiabasCorpusOperationResult {
        // Any throwable, errors included, becomes null, so callers get a failed result instead of
        // an exception.
        val result = try {
            importer.importFrom(sourceRoot)
        } catch (_: Throwable) {
            null
        }
        return if (result != null && result.installed) {
            EdiabasCorpusOperationResult(
                state = stateFrom(store.health(), store.manifest()),
                succeeded = true,
            )
        } else {
            // A non-installed result carries its own validation; only a thrown import falls back
            // to the persisted health.
            val validation = result?.validation ?: store.health()
            EdiabasCorpusOperationResult(
                state = stateFrom(
                    validation = validation,
                    manifest = store.manifest(),
                    importFailed = result == null,
                ),
                succeeded = false,
            )
        }
    }

    /** Replaces the installed corpus; same as [import]. */
    fun replace(sourceRoot: File): EdiabasCorpusOperationResult = import(sourceRoot)

    /** Re-validate the installed corpus. */
    fun revalidate(): EdiabasCorpusUiState =
        stateFrom(store.revalidate(), store.manifest())

    /**
     * Deletes the installed corpus, then reports state read fresh from the store.
     */
    fun remove(): EdiabasCorpusUiState {
        store.remove()
        return currentState()
    }

    private fun stateFrom(
        validation: EdiabasDataValidation,
        manifest: EdiabasDataManifest?,
        importFailed: Boolean = false,
    ): EdiabasCorpusUiState {
        val bmwStatus = bmwPlatformDataStatus(validation, manifest, requestedPlatformId)
        // Order matters: a thrown import beats health, unsupported version is split from other
        // non-ready health, and only READY health consults the platform status, so READY health
        // with PLATFORM_NOT_DECLARED yields PARTIALLY_READY.
        val status = when {
            importFailed -> EdiabasCorpusUiStatus.IMPORT_FAILED
            validation.overall == EdiabasDataHealth.NOT_INSTALLED ->
                EdiabasCorpusUiStatus.NOT_INSTALLED
            validation.overall == EdiabasDataHealth.VERSION_FORMAT_UNSUPPORTED ->
                EdiabasCorpusUiStatus.INCOMPATIBLE
            validation.overall != EdiabasDataHealth.READY ->
                EdiabasCorpusUiStatus.INVALID
            bmwStatus == BmwPlatformDataStatus.READY ->
                EdiabasCorpusUiStatus.READY
            else -> EdiabasCorpusUiStatus.PARTIALLY_READY
        }
        // Without a manifest, counts are zero and the fingerprint is null; otherwise the
        // fingerprint keeps its first 12 characters.
        return EdiabasCorpusUiState(
            status = status,
            bmwPrgCount = manifest?.bmwPrgCount ?: 0,
            bmwGrpCount = manifest?.bmwGrpCount ?: 0,
            vagEcuFileCount = manifest?.vagEcuFileCount ?: 0,
            shortFingerprint = manifest?.contentFingerprint?.take(12),
            declaredBmwPlatforms = manifest?.declaredBmwPlatforms.orEmpty(),
            detail = if (status == EdiabasCorpusUiStatus.PARTIALLY_READY) {
                "BMW data installed, but no coverage declared for $requestedPlatformId"
            } else {
                // Every status other than PARTIALLY_READY shows the BMW validation detail
                // unchanged.
                validation.bmw.detail
            },
        )
    }
}
