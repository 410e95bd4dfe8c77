/*
 * Describes one published app release as plain data and decides whether it supersedes the
 * installed build.
 */
package zenvolor.update.manifest

data class UpdateManifest(
    val schemaVersion: Int,
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val publishedAt: String,
    val releaseNotes: List<String>,
    val required: Boolean,
    val minimumSupportedVersionCode: Long?
)


/**
 * The comparison is strict, so equal codes give false: a manifest with versionCode 42 against
 * installed 42 offers no update.
 */
public fun UpdateManifest.isNewerThan(installedVersionCode: Long): Boolean =
    versionCode > installedVersionCode
