/*
 * Reads the package name, version and signing-certificate digests of an APK file on disk, and the
 * signer digests of the running app, through PackageManager. Both public methods request signing
 * data with archiveInfoFlags and hand the resulting PackageInfo to signerDigests, which picks the
 * signature array for the API level and hashes each certificate to lowercase hex SHA-256. Failures
 * come back as an Invalid result or an empty set rather than as exceptions.
 */
package zenvolor.update

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.security.MessageDigest

/**
 * [ApkPackageInspector] backed by the Android [PackageManager] and SHA-256
 * digests of the package signing certificates.
 */
class PackageManagerApkInspector(
    private val context: Context,
) : ApkPackageInspector {

    /**
     * From API 28 (P) the flag fills PackageInfo.signingInfo; below that GET_SIGNATURES fills the
     * legacy signatures array, which is what signerDigests reads on those levels.
     */
    @Suppress("DEPRECATION")
    private fun archiveInfoFlags(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageManager.GET_SIGNING_CERTIFICATES
        } else {
            PackageManager.GET_SIGNATURES
        }

    @Suppress("DEPRECATION")
    private fun signerDigests(info: PackageInfo): Set<String> {
        val signatures: Array<Signature>? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val signingInfo = info.signingInfo
                // signingInfo can still be null on newer API levels, so the legacy array is tried
                // instead.
                if (signingInfo == null) {
                    legacySignatures(info)
                } else if (signingInfo.hasMultipleSigners()) {
                    // Multiple signers: use all APK contents signers.
                    signingInfo.apkContentsSigners
                } else {
                    // With one signer, the certificate history includes any earlier rotated
                    // certificates, so each certificate in the lineage gets its own digest.
                    signingInfo.signingCertificateHistory
                }
            } else {
                legacySignatures(info)
            }
        // An empty set makes inspect return Invalid and leaves installedAppSignerDigests with no
        // trusted signers.
        if (signatures == null || signatures.isEmpty()) return emptySet()
        // One MessageDigest is reused; the reset before each hash keeps earlier certificates'
        // bytes out of the next digest.
        val digest = MessageDigest.getInstance("SHA-256")
        return signatures.map { signature ->
            digest.reset()
            toHexString(digest.digest(signature.toByteArray()))
        }.toSet()
    }

    @Suppress("DEPRECATION")
    private fun legacySignatures(info: PackageInfo): Array<Signature>? =
        info.signatures

    /**
     * Each byte becomes two lowercase hex digits, e.g. 0x0A gives "0a", so a SHA-256 digest yields
     * 64 characters.
     */
    private fun toHexString(bytes: ByteArray): String =
        bytes.joinToString(separator = "") { "%02x".format(it) }

    @Suppress("DEPRECATION")
    override fun inspect(apkFile: File): ApkInspectionResult {
        return try {
            val pm = context.packageManager
            val info = pm.getPackageArchiveInfo(apkFile.absolutePath, archiveInfoFlags())
                ?: return ApkInspectionResult.Invalid(
                    "Unable to parse APK archive at ${apkFile.absolutePath}"
                )

            val packageName: String = info.packageName
            val versionName = info.versionName
                ?: return ApkInspectionResult.Invalid("APK archive has no version name")
            // Combines versionCode and versionCodeMajor into one Long on every API level.
            val versionCode = PackageInfoCompat.getLongVersionCode(info)
            val signerDigests = signerDigests(info)
            if (signerDigests.isEmpty()) {
                return ApkInspectionResult.Invalid(
                    "APK archive at ${apkFile.absolutePath} has no signing certificate information"
                )
            }

            ApkInspectionResult.Valid(
                packageName = packageName,
                versionName = versionName,
                versionCode = versionCode,
                signerSha256Digests = signerDigests
            )
        } catch (e: Throwable) {
            // Normalize to Invalid so callers always get a result instead of an exception.
            val detail = e.message ?: e.javaClass.simpleName
            // Throwable is caught, so errors as well as exceptions become Invalid.
            ApkInspectionResult.Invalid(
                "Failed to parse APK archive at ${apkFile.absolutePath}: $detail"
            )
        }
    }

    @Suppress("DEPRECATION")
    override fun installedAppSignerDigests(): Set<String> {
        return try {
            val pm = context.packageManager
            // Uses the same flags as inspect so both digest sets come from matching signing data
            // and can be compared.
            val info = pm.getPackageInfo(context.packageName, archiveInfoFlags())
            signerDigests(info)
        } catch (e: Throwable) {
            // Fail closed: no trusted signer digests.
            emptySet()
        }
    }
}
