/*
 * Carries either the generated manifest JSON text or the parser's rejection error.
 */
package zenvolor.update.manifest

/**
 * Result of manifest generation.
 */
sealed class ManifestGenerationResult {
    data class Success(val json: String) : ManifestGenerationResult()
    data class Rejected(val error: UpdateManifestError) : ManifestGenerationResult()
}
