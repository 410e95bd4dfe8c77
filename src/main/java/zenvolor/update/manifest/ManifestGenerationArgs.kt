package zenvolor.update.manifest

/**
 * Arguments for generating a release manifest.
 * All fields except [releaseNotes], [required], and [minimumSupportedVersionCode] are required.
 */
data class ManifestGenerationArgs(
    val versionName: String,
    val versionCode: Long,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val publishedAt: String,
    val releaseNotes: List<String> = emptyList(),
    val required: Boolean = false,
    val minimumSupportedVersionCode: Long? = null
)
