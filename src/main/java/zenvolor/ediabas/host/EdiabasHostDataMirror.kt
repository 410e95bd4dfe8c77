/*
 * Packs the validated local corpus into a temporary zip in the cache directory, offers it to the
 * host client as a FileProvider URI and maps the host's reply to a corpus-access state.
 * ensureInstalled does this work under a mutex. It remembers the host directory returned for a
 * fingerprint, so later calls with an unchanged manifest fingerprint skip the transfer. install
 * wraps ensureInstalled and turns its states into host results. After every attempt, the archive's
 * read grant is withdrawn and the file is deleted in a finally block.
 */
package zenvolor.ediabas.host

import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import zenvolor.ediabas.data.EdiabasDataHealth
import zenvolor.ediabas.data.EdiabasDataStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Transfers the validated local BMW corpus to EDIABAS host authority.
 *
 * The corpus is packed into a temporary archive that is offered to the host
 * through a FileProvider URI; the host answers with its own ECU data directory.
 */
class EdiabasHostDataMirror(
    private val context: Context,
    private val store: EdiabasDataStore,
) {
    /**
     * Serializes installs so concurrent callers never pack and send parallel archives, and a
     * waiting caller sees the cache the first one filled.
     */
    private val installMutex = Mutex()
    /**
     * Holds a fingerprint and the host ECU directory for it, in that order; it is written only
     * after a DataInstalled reply whose fingerprint matches the manifest.
     */
    private var installedHostDirectory: Pair<String, String>? = null

    /**
     * TransportLost carries no detail into the result; it reports the client's current state
     * instead.
     */
    suspend fun install(client: EdiabasHostClient): EdiabasHostResult =
        when (val access = ensureInstalled(client)) {
            is EdiabasHostCorpusAccess.Ready -> {
                EdiabasHostResult.DataInstalled(
                    access.hostEcuDirectory,
                    access.corpusFingerprint,
                )
            }
            is EdiabasHostCorpusAccess.Unavailable -> {
                EdiabasHostResult.Rejected(
                    EdiabasHostErrorCode.DIAGNOSTIC_DATA_UNAVAILABLE,
                    access.detail,
                )
            }
            is EdiabasHostCorpusAccess.TransportLost -> {
                EdiabasHostResult.HostUnavailable(client.state)
            }
        }

    suspend fun ensureInstalled(client: EdiabasHostClient): EdiabasHostCorpusAccess =
        installMutex.withLock {
            val manifest = store.manifest()
                ?: return EdiabasHostCorpusAccess.Unavailable(
                    "Validated BMW EDIABAS provenance manifest is absent."
                )

            // A cache hit returns before the health check and archiving; a changed manifest
            // fingerprint misses and forces a fresh transfer.
            installedHostDirectory
                ?.takeIf { it.first == manifest.hostAuthorityFingerprint }
                ?.let { (fingerprint, directory) ->
                    return EdiabasHostCorpusAccess.Ready(directory, fingerprint)
                }

            if (store.health().bmw.status != EdiabasDataHealth.READY) {
                return EdiabasHostCorpusAccess.Unavailable(
                    "Validated BMW EDIABAS data is not installed in ZenvoLor."
                )
            }

            val transferDirectory = File(context.cacheDir, "ediabas-transfer").apply {
                mkdirs()
            }
            // The random UUID gives each attempt its own file, so deleting one archive cannot
            // remove another call's archive.
            val archive = File(
                transferDirectory,
                "user-supplied-${UUID.randomUUID()}.zip",
            )

            return@withLock try {
                // Any exception here, including the require failure for a missing root, is caught
                // below and becomes Unavailable with its message.
                archiveCorpus(store.installedRoot, archive)
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    archive,
                )
                val request = EdiabasHostRequest.installUserSuppliedData(
                    archiveUri = uri.toString(),
                    corpusFingerprint = manifest.hostAuthorityFingerprint,
                )

                when (val result = client.execute(request)) {
                    is EdiabasHostResult.DataInstalled -> {
                        // A reply for a different fingerprint is neither cached nor treated as
                        // ready.
                        if (result.corpusFingerprint == manifest.hostAuthorityFingerprint) {
                            val ready = EdiabasHostCorpusAccess.Ready(
                                result.ecuDataDirectory,
                                result.corpusFingerprint,
                            )
                            installedHostDirectory = result.corpusFingerprint to result.ecuDataDirectory
                            ready
                        } else {
                            EdiabasHostCorpusAccess.Unavailable(
                                "EDIABAS host mirrored data with a mismatched fingerprint."
                            )
                        }
                    }
                    is EdiabasHostResult.HostUnavailable,
                    is EdiabasHostResult.StaleGeneration,
                    is EdiabasHostResult.OutcomeUnknown,
                    -> EdiabasHostCorpusAccess.TransportLost(
                        "EDIABAS host authority was lost while mirroring BMW data."
                    )
                    is EdiabasHostResult.Rejected -> {
                        EdiabasHostCorpusAccess.Unavailable(result.detail)
                    }
                    else -> EdiabasHostCorpusAccess.Unavailable(
                        "EDIABAS host did not acknowledge a private BMW corpus directory."
                    )
                }
            } catch (cancelled: CancellationException) {
                // Rethrown so coroutine cancellation is not swallowed by the generic catch and
                // turned into Unavailable.
                throw cancelled
            } catch (failure: Exception) {
                EdiabasHostCorpusAccess.Unavailable(
                    failure.message
                        ?: "Unable to mirror user-supplied EDIABAS data to the host."
                )
            } finally {
                // Withdraw any read grant on the archive before removing it.
                runCatching {
                    // runCatching keeps a failure here from skipping the delete below.
                    context.revokeUriPermission(
                        FileProvider.getUriForFile(
                            context,
                            "${context.packageName}.fileprovider",
                            archive,
                        ),
                        Intent.FLAG_GRANT_READ_URI_PERMISSION,
                    )
                }
                archive.delete()
            }
        }

    @Throws(IOException::class)
    private fun archiveCorpus(root: File, archive: File) {
        require(root.isDirectory) { "ZenvoLor EDIABAS corpus directory is missing." }
        // Directories get no entries of their own, so empty directories are left out of the
        // archive.
        ZipOutputStream(
            FileOutputStream(archive).buffered(DEFAULT_BUFFER_SIZE),
        ).use { zip ->
            root.walkTopDown()
                .filter { it.isFile }
                .forEach { file ->
                    val entry = ZipEntry(file.relativeTo(root).invariantSeparatorsPath)
                    // The entry name is the path relative to root with '/' separators; for
                    // example, root/a/b.prm becomes "a/b.prm".
                    zip.putNextEntry(entry)
                    FileInputStream(file).use { input ->
                        input.copyTo(zip)
                    }
                    zip.closeEntry()
                }
        }
    }
}
