/*
 * Either an APK's package name, version and signer digests, or a reason it could not be read.
 */
package zenvolor.update

sealed class ApkInspectionResult {
    data class Valid(
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val signerSha256Digests: Set<String>,
    ) : ApkInspectionResult()

    data class Invalid(
        val reason: String,
    ) : ApkInspectionResult()
}
