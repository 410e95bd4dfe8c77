/*
 * Decides whether a downloaded APK may be installed by running checks in a fixed order and
 * returning the first one that fails. The download result is checked first, then the supplied
 * inspectApk reads the file. The package name, version code, installed version and signer digests
 * are then tested in turn.
 */
package zenvolor.update

import zenvolor.update.manifest.UpdateManifest
import zenvolor.update.manifest.isNewerThan
import java.io.File

object UpdateInstallVerificationPolicy {
    fun evaluate(
        manifest: UpdateManifest,
        installedVersionCode: Long,
        downloadResult: ApkDownloadResult,
        inspectApk: (File) -> ApkInspectionResult,
        installedAppSignerDigests: Set<String>,
    ): UpdateInstallVerdict {
        // A failed download skips inspection, and the original download result is wrapped
        // unchanged.
        if (downloadResult !is ApkDownloadResult.Success) {
            return UpdateInstallVerdict.DownloadFailed(downloadResult)
        }

        return when (val inspection = inspectApk(downloadResult.file)) {
            is ApkInspectionResult.Invalid -> {
                UpdateInstallVerdict.InvalidApk(inspection.reason)
            }

            else -> {
                // Throws IllegalStateException if inspectApk returns a result other than Valid or
                // Invalid; it also smart-casts inspection for the fields used below.
                check(inspection is ApkInspectionResult.Valid)
                when {
                    inspection.packageName != manifest.packageName -> {
                        UpdateInstallVerdict.PackageMismatch(
                            expected = manifest.packageName,
                            actual = inspection.packageName,
                        )
                    }

                    inspection.versionCode != manifest.versionCode -> {
                        UpdateInstallVerdict.ManifestVersionMismatch(
                            manifestVersionCode = manifest.versionCode,
                            downloadedVersionCode = inspection.versionCode,
                        )
                    }

                    // Newness is judged from the manifest, whose version code the previous branch
                    // has already matched to the APK's.
                    !manifest.isNewerThan(installedVersionCode) -> {
                        UpdateInstallVerdict.VersionNotNewer(
                            installedVersionCode = installedVersionCode,
                            downloadedVersionCode = inspection.versionCode,
                        )
                    }

                    // One shared digest is enough: downloaded {A, B} against installed {B} passes,
                    // {A} against {B} fails, and an empty installed set always fails.
                    inspection.signerSha256Digests.intersect(installedAppSignerDigests).isEmpty() -> {
                        UpdateInstallVerdict.SignerMismatch(
                            downloadedSignerDigests = inspection.signerSha256Digests,
                            installedSignerDigests = installedAppSignerDigests,
                        )
                    }

                    else -> UpdateInstallVerdict.ReadyToInstall
                }
            }
        }
    }
}
