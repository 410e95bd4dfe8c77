package zenvolor.update.manifest

import kotlinx.serialization.Serializable

/** Raw manifest shape as deserialized. All fields nullable. */
@Serializable
internal data class RawUpdateManifest(
    val schemaVersion: Int? = null,
    val packageName: String? = null,
    val versionName: String? = null,
    val versionCode: Long? = null,
    val downloadUrl: String? = null,
    val sha256: String? = null,
    val sizeBytes: Long? = null,
    val publishedAt: String? = null,
    val releaseNotes: List<String>? = null,
    val required: Boolean? = null,
    val minimumSupportedVersionCode: Long? = null,
)
