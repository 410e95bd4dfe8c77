/*
 * Serializable record of a log archive: schema version, profile, creation time text, completeness
 * flag and artifact descriptors.
 */
package zenvolor.logging

import kotlinx.serialization.Serializable

@Serializable
internal data class LogArchiveManifest(
    val schemaVersion: Int = 1,
    val profile: String,
    val createdAtUtc: String,
    val complete: Boolean = true,
    val artifacts: List<LogArtifactDescriptor>,
)
