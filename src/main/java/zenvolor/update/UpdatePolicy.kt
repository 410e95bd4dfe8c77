/*
 * Maps a manifest to an update-check result: UpdateAvailable when the manifest is newer than the
 * installed version code, otherwise UpToDate carrying that installed code.
 */
package zenvolor.update

import zenvolor.update.manifest.UpdateManifest
import zenvolor.update.manifest.isNewerThan

object UpdatePolicy {
    fun evaluate(
        installedVersionCode: Long,
        manifest: UpdateManifest,
    ): UpdateCheckResult = if (manifest.isNewerThan(installedVersionCode)) {
        UpdateCheckResult.UpdateAvailable(manifest)
    } else {
        UpdateCheckResult.UpToDate(installedVersionCode)
    }
}
