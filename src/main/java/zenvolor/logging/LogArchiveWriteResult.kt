/*
 * Bundles one file with a list of artifact descriptors as a single value.
 */
package zenvolor.logging

import java.io.File

data class LogArchiveWriteResult(
    val file: File,
    val descriptors: List<LogArtifactDescriptor>,
)
