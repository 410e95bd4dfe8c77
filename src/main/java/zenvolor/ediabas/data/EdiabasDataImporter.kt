/*
 * Imports a diagnostic corpus from an outside directory into the store and makes it the installed
 * copy. importFrom refuses sources inside the storage root, checks the import budget and free
 * space, then validates the source. It then copies the source into a uniquely named staging
 * directory under the storage root, enforcing depth, file-count and byte limits as it goes. The
 * staged copy is validated again and a manifest is built from it. replaceInstalledRoot then swaps
 * the staged copy in using atomic moves, keeping the old tree aside until the swap succeeds.
 */
package zenvolor.ediabas.data

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.CancellationException

/** Copies and atomically activates a complete corpus from an external directory. */
class EdiabasDataImporter private constructor(
    private val store: EdiabasDataStore,
    private val clockMillis: () -> Long = System::currentTimeMillis,
    private val availableStorageBytes: () -> Long = { defaultAvailableStorageBytes(store) },
    private val importBounds: EdiabasCorpusImportBounds,
) {
    constructor(
        store: EdiabasDataStore,
        clockMillis: () -> Long = System::currentTimeMillis,
        availableStorageBytes: () -> Long = { defaultAvailableStorageBytes(store) },
    ) : this(store, clockMillis, availableStorageBytes, EdiabasCorpusImportBounds.Production)

    // Takes the bounds as the second parameter, so callers can supply their own limits while
    // keeping the default clock and storage probes.
    constructor(
        store: EdiabasDataStore,
        importBounds: EdiabasCorpusImportBounds,
        clockMillis: () -> Long = System::currentTimeMillis,
        availableStorageBytes: () -> Long = { defaultAvailableStorageBytes(store) },
    ) : this(store, clockMillis, availableStorageBytes, importBounds)

    // Rejections before the try block come back as results. Inside it, a budget or I/O failure
    // deletes the staging directory and returns installed=false, while cancellation deletes
    // staging and is rethrown.
    fun importFrom(sourceRoot: File): EdiabasDataImportResult {
        val source = sourceRoot.canonicalFile
        // Both paths are canonical, so a source equal to the storage root, or anywhere under it,
        // is refused even when reached through a symlink or "..".
        if (!source.isDirectory ||
            source.toPath().startsWith(store.storageRoot.canonicalFile.toPath())
        ) {
            return EdiabasDataImportResult(
                installed = false,
                validation = EdiabasDataLayout.invalid("Source is not an external corpus directory"),
            )
        }

        // Bound the source before trusting it enough to walk it for validation.
        EdiabasDataLayout.checkImportBudget(source, importBounds)?.let { rejection ->
            return EdiabasDataImportResult(installed = false, validation = EdiabasDataLayout.invalid(rejection))
        }
        // Compares free space with the worst-case limit rather than the corpus's real size, so a
        // small corpus is still refused when free space is below maxTotalBytes.
        if (availableStorageBytes() < importBounds.maxTotalBytes) {
            return EdiabasDataImportResult(
                installed = false,
                validation = EdiabasDataLayout.invalid("Insufficient destination storage for this corpus"),
            )
        }

        val sourceValidation = EdiabasDataLayout.validate(source)
        // A layout with nothing recognizable gets its own message; any other result that is not
        // READY is returned as the validator produced it.
        if (sourceValidation.overall == EdiabasDataHealth.NOT_INSTALLED) {
            return EdiabasDataImportResult(
                installed = false,
                validation = EdiabasDataLayout.invalid("Source contains no recognizable EDIABAS data layout"),
            )
        }
        if (sourceValidation.overall != EdiabasDataHealth.READY) {
            return EdiabasDataImportResult(installed = false, validation = sourceValidation)
        }

        store.storageRoot.mkdirs()
        // Staging lives inside the storage root, so the final ATOMIC_MOVE stays on one file
        // system, where an atomic rename can work.
        val staging = File(store.storageRoot, "import-${UUID.randomUUID()}")
        return try {
            copyWithBudgetEnforcement(source, staging)
            // Checks the copy rather than trusting the earlier source check, because the bytes
            // actually installed are what matters.
            val stagedValidation = EdiabasDataLayout.validate(staging)
            if (stagedValidation.overall != EdiabasDataHealth.READY) {
                staging.deleteRecursively()
                return EdiabasDataImportResult(installed = false, validation = stagedValidation)
            }

            val manifest = EdiabasDataLayout.manifest(staging, clockMillis())
            replaceInstalledRoot(staging)
            // The manifest was built against the staging path, so its root is pointed at the
            // installed location after the move.
            val activeManifest = manifest.copy(root = store.installedRoot)
            store.writeManifest(activeManifest)
            EdiabasDataImportResult(
                installed = true,
                validation = stagedValidation,
                manifest = activeManifest,
            )
        } catch (cancelled: CancellationException) {
            // This catch must come before the generic Exception catch, because
            // CancellationException is itself an Exception.
            staging.deleteRecursively()
            throw cancelled
        } catch (budgetRejection: EdiabasImportBudgetExceeded) {
            staging.deleteRecursively()
            EdiabasDataImportResult(
                installed = false,
                validation = EdiabasDataLayout.invalid(
                    budgetRejection.message ?: "Corpus exceeds import limits",
                ),
            )
        } catch (readFailure: Exception) {
            staging.deleteRecursively()
            EdiabasDataImportResult(
                installed = false,
                validation = EdiabasDataLayout.invalid("Unable to copy diagnostic data"),
            )
        }
    }

    // Recurses with one shared CopyBudget, so the file and byte totals span the whole tree. The
    // root is depth 0; with maxDepth 2, a directory three levels down throws. Only files count
    // toward maxFiles, not directories.
    private fun copyWithBudgetEnforcement(
        source: File,
        target: File,
        budget: CopyBudget = CopyBudget(),
        depth: Int = 0,
    ) {
        if (depth > importBounds.maxDepth) {
            throw EdiabasImportBudgetExceeded(
                "Corpus directory nesting exceeds ${importBounds.maxDepth} levels",
            )
        }

        target.mkdirs()
        // A directory that cannot be listed yields null and is copied as empty.
        source.listFiles().orEmpty().forEach { child ->
            val destination = File(target, child.name)
            if (child.isDirectory) {
                copyWithBudgetEnforcement(child, destination, budget, depth + 1)
            } else {
                budget.fileCount += 1
                if (budget.fileCount > importBounds.maxFiles) {
                    throw EdiabasImportBudgetExceeded(
                        "Corpus exceeds ${importBounds.maxFiles} files",
                    )
                }

                var copiedFromFile = 0L
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                child.inputStream().use { input ->
                    destination.outputStream().use { output ->
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            copiedFromFile += read
                            // Limits are checked before each chunk is written. For example, with
                            // maxFileBytes 10, reads of 8 and then 8 bytes reach 16 and throw, so
                            // the second chunk is never written. The partial file goes away with
                            // staging.
                            if (copiedFromFile > importBounds.maxFileBytes) {
                                throw EdiabasImportBudgetExceeded(
                                    "A corpus file exceeds the ${importBounds.maxFileBytes} byte limit",
                                )
                            }
                            budget.totalBytes += read
                            if (budget.totalBytes > importBounds.maxTotalBytes) {
                                throw EdiabasImportBudgetExceeded(
                                    "Corpus exceeds the ${importBounds.maxTotalBytes} byte total limit",
                                )
                            }
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
        }
    }

    private fun replaceInstalledRoot(staging: File) {
        val installed = store.installedRoot
        val previous = File(store.storageRoot, "previous-${UUID.randomUUID()}")
        if (installed.exists()) {
            // The current tree is moved aside first, because the target of the next move must not
            // exist.
            Files.move(installed.toPath(), previous.toPath(), StandardCopyOption.ATOMIC_MOVE)
        }
        try {
            Files.move(staging.toPath(), installed.toPath(), StandardCopyOption.ATOMIC_MOVE)
            previous.deleteRecursively()
        } catch (activationFailure: Exception) {
            // Restores the old tree only when activation left nothing installed, so a tree that
            // did get moved in is never overwritten.
            if (!installed.exists() && previous.exists()) {
                Files.move(previous.toPath(), installed.toPath(), StandardCopyOption.ATOMIC_MOVE)
            }
            throw activationFailure
        }
    }

    // Holds mutable counters that every recursive call updates.
    private class CopyBudget {
        var fileCount: Int = 0
        var totalBytes: Long = 0L
    }
}

/**
 * The directory is created first because File.usableSpace reports 0 for a path that does not
 * exist.
 */
private fun defaultAvailableStorageBytes(store: EdiabasDataStore): Long =
    store.storageRoot.apply { mkdirs() }.usableSpace
