package zenvolor.update

import zenvolor.update.manifest.UpdateManifest

/**
 * The outcome of an update check.
 */
sealed class UpdateCheckResult {
    /** The check failed at [stage]. */
    data class Failed(val stage: UpdateFailureStage, val message: String) : UpdateCheckResult()

    /** No update is needed. */
    data class UpToDate(val installedVersionCode: Long) : UpdateCheckResult()

    /** An update is available. */
    data class UpdateAvailable(val manifest: UpdateManifest) : UpdateCheckResult()
}
