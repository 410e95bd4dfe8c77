package zenvolor.logging

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Read buffer used when hashing and streaming archive artifacts. */
private const val ARCHIVE_STREAM_BUFFER_BYTES = 8192

/**
 * Artifact integrity helpers.
 *
 * They operate on a [File] archive and an in-memory [LogArtifactPayload]
 * list, never on vehicle models.
 */

/** Lower-case hex SHA-256 of the receiver. */
fun ByteArray.sha256Hex(): String {
    val digest = MessageDigest.getInstance("SHA-256").digest(this)
    // "%02x" renders each byte unsigned in two digits, so the 32-byte digest becomes 64
    // characters.
    return digest.joinToString("") { "%02x".format(it) }
}

/** Writes [payloads] into a zip at [file]. */
fun writeZipArchive(file: File, payloads: List<LogArtifactPayload>) {
    ZipOutputStream(BufferedOutputStream(FileOutputStream(file), ARCHIVE_STREAM_BUFFER_BYTES)).use { zip ->
        payloads.forEach { payload ->
            zip.putNextEntry(ZipEntry(payload.name))
            zip.write(payload.bytes)
            zip.closeEntry()
        }
    }
}

/**
 * Writes [sources] into a zip **atomically**: artifacts are streamed
 * into a sibling `<name>.partial` file, validated by [validate], then promoted
 * to [finalFile] via rename (replace-move fallback). On any failure the
 * partial is deleted and nothing is promoted — a crash mid-export can never
 * leave a truncated file under the final name.
 *
 * @param validate invoked with the gathered descriptors; returning `false`
 *   (or throwing) aborts promotion. Default accepts.
 * @throws java.io.IOException promotion or validation failure
 */
fun writeZipArchiveAtomic(
    finalFile: File,
    sources: List<LogArtifactSource>,
    validate: (List<LogArtifactDescriptor>) -> Boolean = { true }
): LogArchiveWriteResult {
    // A bare file name has no parent. The partial then goes in the working directory, where the
    // relative final path also resolves, so the rename stays within one directory.
    val parent = finalFile.parentFile ?: File(".")
    val partial = File(parent, "${finalFile.name}.partial")
    val descriptors = ArrayList<LogArtifactDescriptor>(sources.size)
    try {
        // The zip must be closed, which writes its central directory, before validation and
        // promotion. Otherwise an incomplete archive could be moved into place.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(partial), ARCHIVE_STREAM_BUFFER_BYTES)).use { zip ->
            sources.forEach { source ->
                zip.putNextEntry(ZipEntry(source.name))
                source.openStream().use { input -> input.copyTo(zip, ARCHIVE_STREAM_BUFFER_BYTES) }
                zip.closeEntry()
                descriptors.add(source.descriptor())
            }
        }

        if (!validate(descriptors)) {
            throw IOException("Archive validation rejected ${finalFile.name} before promotion")
        }
        promoteAtomically(partial, finalFile)
    } catch (error: Throwable) {
        partial.delete()
        throw error
    }
    return LogArchiveWriteResult(file = finalFile, descriptors = descriptors)
}

private fun promoteAtomically(partial: File, finalFile: File) {
    val source = partial.toPath()
    val target = finalFile.toPath()
    try {
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE)
    } catch (error: AtomicMoveNotSupportedException) {
        // Fall back to a replace-move only if the platform refuses the atomic variant.
        Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
    }
}

/** Descriptor for a streamed artifact — digest computed in one pass. */
internal fun streamedDescriptor(name: String, openStream: () -> InputStream): LogArtifactDescriptor {
    val digest = MessageDigest.getInstance("SHA-256")
    var sizeBytes = 0L
    // openStream is called up to twice, once to hash and once to count lines, so each call must
    // return a fresh stream from the start.
    openStream().use { input ->
        val buffer = ByteArray(ARCHIVE_STREAM_BUFFER_BYTES)
        while (true) {
            val read = input.read(buffer)
            if (read < 0) break
            sizeBytes += read
            digest.update(buffer, 0, read)
        }
    }
    val recordCount = when {
        name.endsWith(".ndjson") ->
            openStream().bufferedReader().useLines { lines -> lines.count { it.isNotBlank() }.toLong() }
        // The first non-blank line is treated as a header. Three non-blank lines give 2 records,
        // and a header alone or an empty file gives 0.
        name.endsWith(".csv") ->
            openStream().bufferedReader()
                .useLines { lines -> (lines.count { it.isNotBlank() } - 1).coerceAtLeast(0).toLong() }
        // An empty .json yields null here, matching recordCount for empty input.
        name.endsWith(".json") && sizeBytes > 0 -> 1L
        else -> null
    }
    return LogArtifactDescriptor(
        name = name,
        sizeBytes = sizeBytes,
        sha256 = digest.digest().joinToString("") { "%02x".format(it) },
        recordCount = recordCount
    )
}

/**
 * Non-blank record count of [bytes] for known artifact shapes (`.ndjson`,
 * `.csv`, `.json`); `null` otherwise. Empty content counts as zero records
 * for the two line-oriented shapes.
 */
internal fun recordCount(name: String, bytes: ByteArray): Long? {
    if (bytes.isEmpty()) {
        return if (name.endsWith(".ndjson") || name.endsWith(".csv")) 0L else null
    }
    val text = String(bytes, Charsets.UTF_8)
    return when {
        // Blank lines are not counted, including the empty one after a trailing newline, so
        // "a\nb\n" gives 2.
        name.endsWith(".ndjson") -> text.lineSequence().count { it.isNotBlank() }.toLong()
        name.endsWith(".csv") -> (text.lineSequence().count { it.isNotBlank() } - 1).coerceAtLeast(0).toLong()
        name.endsWith(".json") -> 1L
        else -> null
    }
}
