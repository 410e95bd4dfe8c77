/*
 * Inspects a directory of ECU diagnostic data before and after import. checkImportBudget walks the
 * tree against size, count and depth limits. validate reports one health value for the BMW area
 * under Ecu and one for the VAG area under EcuVag and Vag. manifest records file counts and a
 * SHA-256 content fingerprint. A properties marker at the root supplies the format version and the
 * BMW platform list. No state is kept between calls, so every result reflects the directory as it
 * is at call time.
 */
package zenvolor.ediabas.data

import java.io.File
import java.security.MessageDigest
import java.util.Properties

object EdiabasDataLayout {
    /**
     * Highest marker format version that validate accepts; it is also assumed when no marker file
     * exists.
     */
    private const val SUPPORTED_FORMAT_VERSION = 1
    /**
     * Minimum length for a PRG or GRP file; anything shorter is reported as a truncated header.
     */
    private const val SGBD_HEADER_BYTES = 20L

    /**
     * Returns null when the tree fits all bounds, otherwise the message for the first limit hit.
     * The file and byte totals live in the enclosing scope, so they accumulate across every
     * recursive walk call.
     */
    fun checkImportBudget(root: File, importBounds: EdiabasCorpusImportBounds): String? {
        var files = 0
        var bytes = 0L
        fun walk(directory: File, depth: Int): String? {
            // Root is depth 0, so with maxDepth 2 the tree root/a/b/c fails when c is reached at
            // depth 3.
            if (depth > importBounds.maxDepth) return "Corpus directory nesting exceeds ${importBounds.maxDepth} levels"
            directory.listFiles().orEmpty().forEach { entry ->
                if (entry.isDirectory) {
                    // Because forEach is inline, this return leaves walk itself, so a failure deep
                    // in the tree ends the whole walk at once.
                    walk(entry, depth + 1)?.let { return it }
                } else {
                    val size = entry.length()
                    // This is checked before the totals are updated, so an oversize file is
                    // rejected on its own without being counted.
                    if (size > importBounds.maxFileBytes) return "A corpus file exceeds the ${importBounds.maxFileBytes} byte limit"
                    files += 1; bytes += size
                    if (files > importBounds.maxFiles) return "Corpus exceeds ${importBounds.maxFiles} files"
                    if (bytes > importBounds.maxTotalBytes) return "Corpus exceeds the ${importBounds.maxTotalBytes} byte total limit"
                }
            }
            return null
        }
        return walk(root, 0)
    }

    /**
     * The checks run in order. A missing root, an unreadable marker or a version above the
     * supported one each give both areas the same state; only after that are BMW and VAG judged
     * separately.
     */
    fun validate(root: File): EdiabasDataValidation {
        if (!root.isDirectory) return absent()
        val version = declaredFormatVersion(root)
            ?: return unsupported("Unsupported data format version invalid")
        if (version > SUPPORTED_FORMAT_VERSION) return unsupported("Unsupported data format version $version")
        return EdiabasDataValidation(validateBmw(root), validateVag(root))
    }

    fun manifest(root: File, importedAtMillis: Long): EdiabasDataManifest =
        EdiabasDataManifest(
            source = EdiabasDataSource.USER_SUPPLIED,
            importedAtMillis = importedAtMillis,
            root = root,
            bmwPrgCount = filesNamed(File(root, "Ecu"), "prg").count(),
            bmwGrpCount = filesNamed(File(root, "Ecu"), "grp").count(),
            vagEcuFileCount = File(root, "EcuVag").walkTopDown().count { it.isFile },
            formatVersion = declaredFormatVersion(root) ?: SUPPORTED_FORMAT_VERSION,
            contentFingerprint = contentFingerprint(root),
            declaredBmwPlatforms = declaredPlatforms(root),
        )

    /** SHA-256 over every file's relative path and content, in path order, each part followed by a zero byte. */
    fun contentFingerprint(root: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Sorting by the slash-separated relative path makes the hash independent of walk order
        // and of the platform's path separator.
        root.walkTopDown()
            .filter { it.isFile }
            .map { it.relativeTo(root).invariantSeparatorsPath to it }
            .sortedBy { it.first }
            .forEach { (path, file) ->
                digest.update(path.toByteArray())
                // The zero bytes mark where a path ends and where content ends, so path a with
                // content bc cannot hash the same as path ab with content c.
                digest.update(0)
                file.inputStream().buffered().use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        digest.update(buffer, 0, count)
                    }
                }
                digest.update(0)
            }
        // Each digest byte becomes two lowercase hex digits, giving 64 characters.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    /**
     * Marks both areas INVALID_LAYOUT with one shared detail message.
     */
    fun invalid(detail: String) = EdiabasDataValidation(
        EdiabasDataAreaHealth(EdiabasDataArea.BMW, EdiabasDataHealth.INVALID_LAYOUT, detail),
        EdiabasDataAreaHealth(EdiabasDataArea.VAG, EdiabasDataHealth.INVALID_LAYOUT, detail),
    )

    private fun absent() = EdiabasDataValidation(
        EdiabasDataAreaHealth(EdiabasDataArea.BMW, EdiabasDataHealth.NOT_INSTALLED, "BMW ECU data is not installed"),
        EdiabasDataAreaHealth(EdiabasDataArea.VAG, EdiabasDataHealth.NOT_INSTALLED, "VAG ECU data is not installed"),
    )

    private fun unsupported(detail: String) = EdiabasDataValidation(
        EdiabasDataAreaHealth(EdiabasDataArea.BMW, EdiabasDataHealth.VERSION_FORMAT_UNSUPPORTED, detail),
        EdiabasDataAreaHealth(EdiabasDataArea.VAG, EdiabasDataHealth.VERSION_FORMAT_UNSUPPORTED, detail),
    )

    /**
     * The order of checks decides which state wins. A missing Ecu gives NOT_INSTALLED, no PRG file
     * gives INVALID_LAYOUT, no GRP file gives REQUIRED_GROUP_DATA_MISSING, and any PRG or GRP
     * under 20 bytes gives VERSION_FORMAT_UNSUPPORTED.
     */
    private fun validateBmw(root: File): EdiabasDataAreaHealth {
        val ecu = File(root, "Ecu")
        if (!ecu.exists()) return EdiabasDataAreaHealth(EdiabasDataArea.BMW, EdiabasDataHealth.NOT_INSTALLED, "Ecu directory is absent")
        if (!ecu.isDirectory || filesNamed(ecu, "prg").none()) {
            return EdiabasDataAreaHealth(EdiabasDataArea.BMW, EdiabasDataHealth.INVALID_LAYOUT, "BMW Ecu directory has no PRG files")
        }
        if (filesNamed(ecu, "grp").none()) {
            return EdiabasDataAreaHealth(EdiabasDataArea.BMW, EdiabasDataHealth.REQUIRED_GROUP_DATA_MISSING, "BMW Ecu directory has no GRP files")
        }
        (filesNamed(ecu, "prg") + filesNamed(ecu, "grp")).forEach { file ->
            if (file.length() < SGBD_HEADER_BYTES) {
                return EdiabasDataAreaHealth(EdiabasDataArea.BMW, EdiabasDataHealth.VERSION_FORMAT_UNSUPPORTED, "BMW SGBD header is truncated")
            }
        }
        return EdiabasDataAreaHealth(EdiabasDataArea.BMW, EdiabasDataHealth.READY, "BMW PRG and GRP data is available")
    }

    private fun validateVag(root: File): EdiabasDataAreaHealth {
        val ecu = File(root, "EcuVag")
        val index = File(root, "Vag")
        // NOT_INSTALLED needs both directories to be absent; having only one of them falls to
        // INVALID_LAYOUT below.
        if (!ecu.exists() && !index.exists()) return EdiabasDataAreaHealth(EdiabasDataArea.VAG, EdiabasDataHealth.NOT_INSTALLED, "VAG data is absent")
        if (!ecu.isDirectory || !index.isDirectory) return EdiabasDataAreaHealth(EdiabasDataArea.VAG, EdiabasDataHealth.INVALID_LAYOUT, "VAG requires EcuVag and Vag directories")
        val ukd = File(index, "dat.ukd")
        // dat.ukd must be a directory with at least one file anywhere beneath it.
        if (!ukd.isDirectory || ukd.walkTopDown().none { it.isFile }) {
            return EdiabasDataAreaHealth(EdiabasDataArea.VAG, EdiabasDataHealth.REQUIRED_INDEX_MISSING, "Vag/dat.ukd index data is absent")
        }
        if (ecu.walkTopDown().none { it.isFile }) {
            return EdiabasDataAreaHealth(EdiabasDataArea.VAG, EdiabasDataHealth.INVALID_LAYOUT, "EcuVag has no ECU files")
        }
        return EdiabasDataAreaHealth(EdiabasDataArea.VAG, EdiabasDataHealth.READY, "VAG ECU data and dat.ukd are available")
    }

    private fun declaredFormatVersion(root: File): Int? {
        val marker = File(root, "zenvolor-ediabas-data.properties")
        // With no marker, the data is taken as the supported version.
        if (!marker.exists()) return SUPPORTED_FORMAT_VERSION
        if (!marker.isFile) return null
        return runCatching { marker.inputStream().use { Properties().apply { load(it) }.getProperty("formatVersion")?.toInt() } }
            .getOrNull()
    }

    private fun declaredPlatforms(root: File): Set<String> {
        val marker = File(root, "zenvolor-ediabas-data.properties")
        if (!marker.isFile) return emptySet()
        val value = runCatching { marker.inputStream().use { java.util.Properties().apply { load(it) }.getProperty("platforms") } }.getOrNull() ?: return emptySet()
        // The value is split on commas, trimmed, and blanks are dropped, so "F, G,,F" yields the
        // set {F, G}.
        return value.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
    }

    /**
     * Walks recursively and matches the extension case-insensitively, so both PRG and prg count.
     */
    private fun filesNamed(root: File, extension: String): Sequence<File> =
        root.walkTopDown().filter { it.isFile && it.extension.equals(extension, ignoreCase = true) }
}
