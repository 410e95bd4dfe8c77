/*
 * Outcome of checking a downloaded APK before install: either ReadyToInstall, or one failure case
 * that carries the values that disagreed, such as the manifest's and the downloaded version codes.
 */
package zenvolor.update

sealed class UpdateInstallVerdict {
    object ReadyToInstall : UpdateInstallVerdict()
    data class DownloadFailed(val downloadResult: ApkDownloadResult) : UpdateInstallVerdict()
    data class InvalidApk(val reason: String) : UpdateInstallVerdict()
    data class PackageMismatch(val expected: String, val actual: String) : UpdateInstallVerdict()
    data class ManifestVersionMismatch(
        val manifestVersionCode: Long,
        val downloadedVersionCode: Long,
    ) : UpdateInstallVerdict()
    data class VersionNotNewer(
        val installedVersionCode: Long,
        val downloadedVersionCode: Long,
    ) : UpdateInstallVerdict()
    /**
     * Holds both digest sets; the policy returns this only when the two sets share no digest.
     */
    data class SignerMismatch(
        val downloadedSignerDigests: Set<String>,
        val installedSignerDigests: Set<String>,
    ) : UpdateInstallVerdict()
}
