/*
 * Lists the states an update screen can show, from idle through checking, an available update,
 * downloading and installer launch, with separate failure states for the check and the install.
 */
package zenvolor.update

import java.io.File

sealed class UpdateUiState {
    object Idle : UpdateUiState()
    object Checking : UpdateUiState()
    object UpToDate : UpdateUiState()
    data class UpdateAvailable(val versionName: String, val versionCode: Long, val releaseNotes: List<String>, val publishedAt: String, val sizeBytes: Long, val required: Boolean) : UpdateUiState()
    data class Downloading(val versionCode: Long) : UpdateUiState()
    object InstallerLaunched : UpdateUiState()
    /**
     * Holds the APK file that still needs the unknown-sources permission before it can be
     * installed.
     */
    data class UnknownSourcesPermissionNeeded(val verifiedApkFile: File) : UpdateUiState()
    data class Failed(val stage: UpdateFailureStage, val message: String) : UpdateUiState()
    data class InstallFailed(val stage: InstallFailureStage, val message: String) : UpdateUiState()
}
