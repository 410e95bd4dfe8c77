/*
 * Outcome of a parse: either a validated manifest or the first error found.
 */
package zenvolor.update.manifest

/** Result of [UpdateManifestParser.parse]. */
sealed class UpdateManifestResult {
    data class Valid(val manifest: UpdateManifest) : UpdateManifestResult()

    data class Invalid(val error: UpdateManifestError) : UpdateManifestResult()
}
