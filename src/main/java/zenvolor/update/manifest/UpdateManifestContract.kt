/*
 * Keeps the fixed limits and format checks for update manifests, with constants for schema, size,
 * notes and package, and regex checks for the APK link and digest.
 */
package zenvolor.update.manifest

internal object UpdateManifestContract {
    const val SUPPORTED_SCHEMA_VERSION = 1
    /**
     * 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    const val MAX_SIZE_BYTES = 500L * 1024L * 1024L
    const val MAX_RELEASE_NOTES = 20
    const val MAX_RELEASE_NOTE_LENGTH = 200
    const val PRODUCTION_MANIFEST_URL = "https://updates.example/update/latest.json"
    const val EXPECTED_PACKAGE_NAME = "dev.zenvolor"

    // Release APK URL with a three- or four-part numeric version, no leading zeros.
    private val APK_URL_PATTERN = Regex(
        pattern = """https://updates[.]example/release/DashUI-v(?:0|[1-9][0-9]*)[.](?:0|[1-9][0-9]*)[.](?:0|[1-9][0-9]*)(?:[.](?:0|[1-9][0-9]*))?[.]apk"""
    )
    /**
     * Accepts exactly 64 hex characters in either case, and normalizeSha256 then lowercases them.
     */
    private val SHA256_PATTERN = Regex("^[0-9a-fA-F]{64}$")

    /**
     * The whole string must fit, so any trailing query text fails.
     */
    fun isCanonicalApkUrl(url: String): Boolean = APK_URL_PATTERN.matches(url)
    fun isValidSha256(raw: String): Boolean = SHA256_PATTERN.matches(raw)
    fun normalizeSha256(raw: String): String = raw.lowercase()
}
