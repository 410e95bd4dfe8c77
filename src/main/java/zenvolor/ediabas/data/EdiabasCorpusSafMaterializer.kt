package zenvolor.ediabas.data

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.DocumentsContract.Document
import java.io.File
import java.io.FileOutputStream
import java.util.UUID

/**
 * Materializes a SAF tree URI into a plain temporary directory tree, so
 * [EdiabasCorpusImportController]/[EdiabasDataImporter] can operate on an
 * ordinary [File] directory.
 *
 * A strict, budgeted copy: reads children via
 * [DocumentsContract.buildChildDocumentsUriUsingTree]/[ContentResolver.query],
 * enforces the [EdiabasCorpusImportLimits] budgets, skips names that are
 * literally `..`/`.` or resolve outside the destination folder, and rejects
 * two entries that collide case-insensitively within one folder.
 */
object EdiabasCorpusSafMaterializer {
    /**
     * Thrown when a budget or naming rule is broken; materialize then deletes the partial tree.
     */
    class ImportBoundsExceeded(message: String) : Exception(message)

    /**
     * Shared across the whole recursion, so limits apply to the corpus, not to each folder.
     */
    private class MaterializeBudget {
        var fileCount = 0
        var totalBytes = 0L
    }

    /**
     * Copies [treeUri]'s full corpus into a fresh directory under [cacheDir],
     * returning it. On failure the partial copy is deleted and the error rethrown.
     */
    fun materialize(
        resolver: ContentResolver,
        treeUri: Uri,
        cacheDir: File,
    ): File {
        // A random name gives every call its own tree, so separate imports never share files.
        val destRoot = File(cacheDir, "ediabas-import-${UUID.randomUUID()}").also { it.mkdirs() }
        try {
            val rootDocumentId = DocumentsContract.getTreeDocumentId(treeUri)
            val budget = MaterializeBudget()
            copyChildren(
                resolver = resolver,
                treeUri = treeUri,
                parentDocumentId = rootDocumentId!!,
                destDir = destRoot,
                depth = 0,
                budget = budget,
            )
        } catch (error: Exception) {
            // Removes whatever was copied before the failure, then rethrows the same error to the
            // caller.
            destRoot.deleteRecursively()
            throw error
        }
        return destRoot
    }

    private fun copyChildren(
        resolver: ContentResolver,
        treeUri: Uri,
        parentDocumentId: String,
        destDir: File,
        depth: Int,
        budget: MaterializeBudget,
    ) {
        // The root is depth 0, so folders up to MAX_DEPTH levels below it are copied; one level
        // deeper throws.
        if (depth > EdiabasCorpusImportLimits.MAX_DEPTH) {
            throw ImportBoundsExceeded(
                "Corpus directory nesting exceeds ${EdiabasCorpusImportLimits.MAX_DEPTH} levels",
            )
        }
        val childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(
            treeUri,
            parentDocumentId,
        )
        val projection = arrayOf(
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
        )
        // Per folder only: equal names in different folders are accepted. Files and folders share
        // this set.
        val seenNamesLowercase = HashSet<String>()
        resolver.query(childrenUri, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                val documentId = cursor.getString(0)
                // Entries without a display name are skipped and never enter the collision set.
                val rawName = cursor.getString(1) ?: continue
                val name = sanitizeName(rawName)
                val mimeType = cursor.getString(2)
                // Empty after sanitizing, e.g. "..", "." or a name ending in a separator; skipped
                // before the collision check.
                if (name.isEmpty()) continue
                // Two entries differing only in case would overwrite each
                // other on disk; refuse instead of letting write order decide.
                if (!seenNamesLowercase.add(name.lowercase())) {
                    throw ImportBoundsExceeded(
                        "Corpus source reported two entries with colliding " +
                            "names in the same folder",
                    )
                }
                if (mimeType == Document.MIME_TYPE_DIR) {
                    val childDir = File(destDir, name)
                    if (!childDir.canonicalPath.startsWith(destDir.canonicalPath)) {
                        // A name that still resolves outside destDir after
                        // sanitizing is never written anywhere.
                        continue
                    }
                    childDir.mkdirs()
                    copyChildren(
                        resolver,
                        treeUri,
                        documentId!!,
                        childDir,
                        depth + 1,
                        budget,
                    )
                } else {
                    val fileUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId)
                    val destFile = File(destDir, name)
                    if (!destFile.canonicalPath.startsWith(destDir.canonicalPath)) continue
                    // Counted before opening, so an entry whose stream is null still uses up the
                    // file budget.
                    budget.fileCount += 1
                    if (budget.fileCount > EdiabasCorpusImportLimits.MAX_FILES) {
                        throw ImportBoundsExceeded("Corpus exceeds ${EdiabasCorpusImportLimits.MAX_FILES} files")
                    }
                    resolver.openInputStream(fileUri)?.use { input ->
                        FileOutputStream(destFile).use { output ->
                            // Running per-file byte count, checked as bytes
                            // are actually written.
                            var copiedBytes = 0L
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                copiedBytes += read.toLong()
                                // Checks the bytes actually read, not any size the provider
                                // reports.
                                if (copiedBytes > EdiabasCorpusImportLimits.MAX_FILE_BYTES) {
                                    throw ImportBoundsExceeded(
                                        "A corpus file exceeds the " +
                                            "${EdiabasCorpusImportLimits.MAX_FILE_BYTES} byte limit",
                                    )
                                }
                                // Both limits are checked before write, so a chunk that crosses
                                // either one is never written.
                                budget.totalBytes += read.toLong()
                                if (budget.totalBytes > EdiabasCorpusImportLimits.MAX_TOTAL_BYTES) {
                                    throw ImportBoundsExceeded(
                                        "Corpus exceeds the ${EdiabasCorpusImportLimits.MAX_TOTAL_BYTES} byte total limit",
                                    )
                                }
                                output.write(buffer, 0, read)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reduces a provider-reported display name to its last path segment,
     * treating backslashes as path separators too. Returns an empty string
     * for `..`/`.`, which callers treat as "skip this entry entirely".
     */
    internal fun sanitizeName(rawName: String): String {
        // Example: a\b/c.prg becomes c.prg; dir/ becomes empty and the entry is skipped.
        val normalized = rawName.replace('\\', '/')
        val lastSegment = normalized.substringAfterLast('/')
        if (lastSegment == ".." || lastSegment == ".") return ""
        return lastSegment
    }
}
