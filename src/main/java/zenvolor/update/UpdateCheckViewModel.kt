/*
 * Runs the app's self-update flow and publishes its progress as a single UpdateUiState flow for
 * the UI. A manual or gated automatic check asks the repository about the installed version code
 * and stores the returned manifest in pendingManifest. installUpdate then downloads that
 * manifest's APK, passes the download result to UpdateInstallVerificationPolicy and hands a
 * verified file to the installer. Because installUpdate reads pendingManifest, a check must report
 * an available update before it does anything. Each download, verification and installer outcome
 * is also recorded in DiagnosticEventLog as an "update" event.
 */
package zenvolor.update

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import zenvolor.report.DiagnosticEventLog
import zenvolor.update.manifest.UpdateManifest
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * The downloader, inspector, installer and destination collaborators are optional. If any one of
 * them is null, installUpdate returns without changing state, and a null installer also makes
 * retryInstallLaunch and openUnknownSourcesSettings do nothing. The default gate always allows
 * automatic checks.
 */
class UpdateCheckViewModel(
    private val repository: UpdateRepository,
    private val installedVersionCode: Long,
    private val gate: AutomaticUpdateCheckGate = AutomaticUpdateCheckGate { true },
    private val downloader: ApkDownloader? = null,
    private val inspector: ApkPackageInspector? = null,
    private val installer: UpdateInstaller? = null,
    private val downloadDestination: (() -> File)? = null,
) : ViewModel() {

    // Starts at Idle and is written only through this class. The private mutable flow is exposed
    // read-only through uiState.
    private val _uiState = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val uiState: StateFlow<UpdateUiState> = _uiState.asStateFlow()

    // Manifest of the update last reported as available; `installUpdate` downloads and verifies
    // its APK instead of re-fetching the manifest. Cleared when a check finds nothing to install.
    private var pendingManifest: UpdateManifest? = null

    // Sets Checking synchronously, before the coroutine starts, so observers see progress at once.
    // Each of the three results replaces the state when the repository call returns. UpToDate and
    // Failed also clear pendingManifest, so a later installUpdate cannot act on an earlier
    // manifest.
    fun checkForUpdates() {
        _uiState.value = UpdateUiState.Checking
        viewModelScope.launch {
            val state = when (val result = repository.checkForUpdates(installedVersionCode)) {
                is UpdateCheckResult.UpToDate -> {
                    pendingManifest = null
                    UpdateUiState.UpToDate
                }
                is UpdateCheckResult.UpdateAvailable -> {
                    pendingManifest = result.manifest
                    UpdateUiState.UpdateAvailable(
                        versionName = result.manifest.versionName,
                        versionCode = result.manifest.versionCode,
                        releaseNotes = result.manifest.releaseNotes,
                        publishedAt = result.manifest.publishedAt,
                        sizeBytes = result.manifest.sizeBytes,
                        required = result.manifest.required,
                    )
                }
                is UpdateCheckResult.Failed -> {
                    pendingManifest = null
                    UpdateUiState.Failed(result.stage, result.message)
                }
            }
            _uiState.value = state
        }
    }

    // Unlike checkForUpdates, this never shows Checking and only publishes a result when an update
    // is found. UpToDate and Failed leave both the current UI state and pendingManifest as they
    // were, so a background check cannot overwrite what the user is looking at.
    fun checkAutomaticallyIfEligible() {
        if (!gate.isSafeToCheckNow()) return
        viewModelScope.launch {
            when (val result = repository.checkForUpdates(installedVersionCode)) {
                is UpdateCheckResult.UpdateAvailable -> {
                    pendingManifest = result.manifest
                    _uiState.value = UpdateUiState.UpdateAvailable(
                        versionName = result.manifest.versionName,
                        versionCode = result.manifest.versionCode,
                        releaseNotes = result.manifest.releaseNotes,
                        publishedAt = result.manifest.publishedAt,
                        sizeBytes = result.manifest.sizeBytes,
                        required = result.manifest.required,
                    )
                }
                is UpdateCheckResult.UpToDate, is UpdateCheckResult.Failed -> Unit
            }
        }
    }

    // Only the UI state is reset. pendingManifest is kept, so installUpdate still works after the
    // prompt is dismissed.
    fun dismiss() {
        _uiState.value = UpdateUiState.Idle
    }

    /**
     * Downloads the previously discovered version's APK, verifies it (package name, version,
     * signer), then hands off to the system installer. Every terminal failure lands on a
     * specific [UpdateUiState.InstallFailed] with its own [InstallFailureStage].
     */
    fun installUpdate() {
        // Each guard returns before any state change. With no pending manifest or a missing
        // collaborator, the UI stays in whatever state it was in.
        val manifest = pendingManifest ?: return
        val activeDownloader = downloader ?: return
        val activeInspector = inspector ?: return
        val activeInstaller = installer ?: return
        val destinationProvider = downloadDestination ?: return

        // Set before launching so the UI switches to Downloading immediately. destinationProvider
        // is called inside the coroutine, so it runs again on each install attempt.
        _uiState.value = UpdateUiState.Downloading(manifest.versionCode)
        viewModelScope.launch {
            updateEvent("download_started", "candidateVersionCode=${manifest.versionCode}; expectedSizeBytes=${manifest.sizeBytes}")
            val downloadResult = try {
                activeDownloader.download(
                    url = manifest.downloadUrl,
                    expectedSizeBytes = manifest.sizeBytes,
                    expectedSha256 = manifest.sha256,
                    destination = destinationProvider(),
                )
            } catch (e: CancellationException) {
                updateEvent("download_outcome", "failureStage=DOWNLOAD_INTERRUPTED")
                throw e
            } catch (_: Exception) {
                // Any other download exception becomes a NetworkFailure result. It then goes
                // through the policy like a normal result and normally ends as DOWNLOAD_NETWORK
                // with the message "download failed".
                ApkDownloadResult.NetworkFailure("download failed")
            }
            updateEvent("download_outcome", downloadResult.diagnosticDetail())
            // installedAppSignerDigests() is evaluated as an argument, inside this try. An
            // exception from it, from the policy or from inspect is therefore reported as
            // INVALID_APK instead of crashing the coroutine.
            val verdict = try {
                UpdateInstallVerificationPolicy.evaluate(
                    manifest = manifest,
                    installedVersionCode = installedVersionCode,
                    downloadResult = downloadResult,
                    inspectApk = activeInspector::inspect,
                    installedAppSignerDigests = activeInspector.installedAppSignerDigests(),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                updateEvent("installation_verification_outcome", "failureStage=INVALID_APK")
                _uiState.value = UpdateUiState.InstallFailed(InstallFailureStage.INVALID_APK, "APK verification failed")
                return@launch
            }
            updateEvent("installation_verification_outcome", verdict.diagnosticDetail())
            // The cast assumes that a ReadyToInstall verdict only comes from a Success download.
            // Every other verdict becomes an InstallFailed state whose stage names the check that
            // failed.
            _uiState.value = when (verdict) {
                is UpdateInstallVerdict.ReadyToInstall -> launchInstaller(activeInstaller, (downloadResult as ApkDownloadResult.Success).file)
                is UpdateInstallVerdict.DownloadFailed -> downloadFailureState(verdict.downloadResult)
                is UpdateInstallVerdict.InvalidApk -> UpdateUiState.InstallFailed(
                    InstallFailureStage.INVALID_APK,
                    verdict.reason,
                )
                is UpdateInstallVerdict.PackageMismatch -> UpdateUiState.InstallFailed(
                    InstallFailureStage.PACKAGE_MISMATCH,
                    "expected ${verdict.expected}, got ${verdict.actual}",
                )
                is UpdateInstallVerdict.ManifestVersionMismatch -> UpdateUiState.InstallFailed(
                    InstallFailureStage.MANIFEST_VERSION_MISMATCH,
                    "manifest promised versionCode ${verdict.manifestVersionCode}, downloaded APK is ${verdict.downloadedVersionCode}",
                )
                is UpdateInstallVerdict.VersionNotNewer -> UpdateUiState.InstallFailed(
                    InstallFailureStage.VERSION_NOT_NEWER,
                    "installed versionCode ${verdict.installedVersionCode} is not older than downloaded ${verdict.downloadedVersionCode}",
                )
                is UpdateInstallVerdict.SignerMismatch -> UpdateUiState.InstallFailed(
                    InstallFailureStage.SIGNER_MISMATCH,
                    "downloaded APK's signing certificate does not match the installed app's",
                )
            }
        }
    }

    /** Retry after the user granted "install unknown apps" for this app — no redownload needed. */
    fun retryInstallLaunch() {
        // Acts only when the current state still holds the already verified file from
        // UnknownSourcesPermissionNeeded. In any other state it does nothing. It runs
        // synchronously on the caller's thread, with no new download or verification.
        val activeInstaller = installer ?: return
        val state = _uiState.value
        if (state is UpdateUiState.UnknownSourcesPermissionNeeded) {
            _uiState.value = launchInstaller(activeInstaller, state.verifiedApkFile)
        }
    }

    fun openUnknownSourcesSettings() {
        installer?.launchUnknownSourcesSettings()
    }

    // Shared by installUpdate and retryInstallLaunch, it turns the installer's answer into the
    // next UI state and logs it. An exception from launchInstaller and a LaunchFailed result both
    // end in INSTALLER_LAUNCH_FAILED. The first uses a fixed message and the second uses the
    // result's own message.
    private fun launchInstaller(installer: UpdateInstaller, apkFile: File): UpdateUiState {
        val result = try {
            installer.launchInstaller(apkFile)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            updateEvent("installer_outcome", "failureStage=INSTALLER_LAUNCH_FAILED")
            return UpdateUiState.InstallFailed(InstallFailureStage.INSTALLER_LAUNCH_FAILED, "Could not open the system installer")
        }
        return when (result) {
            InstallLaunchResult.Launched -> {
                updateEvent("installer_outcome", "outcome=launched")
                UpdateUiState.InstallerLaunched
            }
            // The verified file is carried in the state so retryInstallLaunch can reuse it after
            // the user grants the permission.
            InstallLaunchResult.UnknownSourcesPermissionRequired -> {
                updateEvent("installer_outcome", "outcome=unknown_sources_permission_needed")
                UpdateUiState.UnknownSourcesPermissionNeeded(apkFile)
            }
            is InstallLaunchResult.LaunchFailed -> {
                updateEvent("installer_outcome", "failureStage=INSTALLER_LAUNCH_FAILED")
                UpdateUiState.InstallFailed(InstallFailureStage.INSTALLER_LAUNCH_FAILED, result.message)
            }
        }
    }

    // Only called for a DownloadFailed verdict, which installUpdate never builds from a Success
    // result. Hitting the Success branch throws an IllegalStateException.
    private fun downloadFailureState(downloadResult: ApkDownloadResult): UpdateUiState =
        when (downloadResult) {
            is ApkDownloadResult.Success -> error("Success is handled before downloadFailureState is called")
            is ApkDownloadResult.SizeMismatch -> UpdateUiState.InstallFailed(
                InstallFailureStage.DOWNLOAD_SIZE_MISMATCH,
                "expected ${downloadResult.expected} bytes, got ${downloadResult.actual}",
            )
            is ApkDownloadResult.HashMismatch -> UpdateUiState.InstallFailed(
                InstallFailureStage.DOWNLOAD_HASH_MISMATCH,
                "downloaded file's SHA-256 did not match the manifest",
            )
            is ApkDownloadResult.NetworkFailure -> UpdateUiState.InstallFailed(
                InstallFailureStage.DOWNLOAD_NETWORK,
                downloadResult.message,
            )
            is ApkDownloadResult.HttpFailure -> UpdateUiState.InstallFailed(
                InstallFailureStage.DOWNLOAD_HTTP,
                "HTTP ${downloadResult.statusCode}",
            )
            is ApkDownloadResult.DownloadEndpointReturnedWebPage -> UpdateUiState.InstallFailed(
                InstallFailureStage.DOWNLOAD_HTML_RESPONSE,
                "download endpoint returned a web page instead of the update file (HTTP ${downloadResult.statusCode}, content-type=${downloadResult.contentType ?: "unknown"}, expected ${downloadResult.expectedSizeBytes} bytes, received ${downloadResult.receivedSizeBytes})",
            )
            is ApkDownloadResult.Interrupted -> UpdateUiState.InstallFailed(
                InstallFailureStage.DOWNLOAD_INTERRUPTED,
                "download was interrupted",
            )
        }

    // Every failure string starts with "failureStage=" because the verdict version removes that
    // prefix and then adds it back. For example, HttpFailure with status 404 gives
    // "failureStage=DOWNLOAD_HTTP; statusCode=404".
    private fun ApkDownloadResult.diagnosticDetail(): String = when (this) {
        is ApkDownloadResult.Success -> "outcome=success"
        is ApkDownloadResult.SizeMismatch -> "failureStage=DOWNLOAD_SIZE_MISMATCH"
        is ApkDownloadResult.HashMismatch -> "failureStage=DOWNLOAD_HASH_MISMATCH"
        is ApkDownloadResult.NetworkFailure -> "failureStage=DOWNLOAD_NETWORK"
        is ApkDownloadResult.HttpFailure -> "failureStage=DOWNLOAD_HTTP; statusCode=$statusCode"
        is ApkDownloadResult.DownloadEndpointReturnedWebPage -> "failureStage=DOWNLOAD_HTML_RESPONSE; statusCode=$statusCode"
        is ApkDownloadResult.Interrupted -> "failureStage=DOWNLOAD_INTERRUPTED"
    }

    // DownloadFailed reuses the download result's detail. For the 404 case, substringAfter leaves
    // "DOWNLOAD_HTTP; statusCode=404", and re-prefixing gives the same string that the
    // download_outcome event logged.
    private fun UpdateInstallVerdict.diagnosticDetail(): String = when (this) {
        is UpdateInstallVerdict.ReadyToInstall -> "outcome=ready_to_install"
        is UpdateInstallVerdict.DownloadFailed -> "failureStage=${downloadResult.diagnosticDetail().substringAfter("failureStage=")}"
        is UpdateInstallVerdict.InvalidApk -> "failureStage=INVALID_APK"
        is UpdateInstallVerdict.PackageMismatch -> "failureStage=PACKAGE_MISMATCH"
        is UpdateInstallVerdict.ManifestVersionMismatch -> "failureStage=MANIFEST_VERSION_MISMATCH"
        is UpdateInstallVerdict.VersionNotNewer -> "failureStage=VERSION_NOT_NEWER"
        is UpdateInstallVerdict.SignerMismatch -> "failureStage=SIGNER_MISMATCH"
    }

    // Every event from this class is recorded with kind "update". The message becomes the event
    // title and the detail string is stored unchanged.
    private fun updateEvent(message: String, detail: String) {
        DiagnosticEventLog.record(kind = "update", title = message, detail = detail)
    }
}
