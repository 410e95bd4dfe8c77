/*
 * Holds a named in-memory artifact and derives its descriptor from the byte count, sha256Hex and
 * recordCount.
 */
package zenvolor.logging

data class LogArtifactPayload(
    val name: String,
    val bytes: ByteArray,
) {
    fun descriptor(): LogArtifactDescriptor {
        return LogArtifactDescriptor(
            name = name,
            sizeBytes = bytes.size.toLong(),
            sha256 = bytes.sha256Hex(),
            recordCount = recordCount(name, bytes),
        )
    }
}
