/*
 * Serializable size, hash text and optional record count, null by default, for one named artifact.
 */
package zenvolor.logging

import kotlinx.serialization.Serializable

@Serializable
data class LogArtifactDescriptor(
    val name: String,
    val sizeBytes: Long,
    val sha256: String,
    val recordCount: Long? = null,
)
