/*
 * Keeps one encrypted JSON state record on disk and serializes every method on the instance lock,
 * so read-modify-write updates do not interleave. Mutators read the current record, fall back to a
 * fresh one when none can be read, apply a change and pass the result to write. Write encrypts the
 * record and replaces the file through a temporary file. Before each write, the crash bridge and
 * the crash envelope beside the record are cleared according to the flags being stored.
 */
package zenvolor.telemetry

import android.content.Context
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.jsonObject

/** Encrypted persistence of the local telemetry state record. */
class TelemetryStateStore(
    private val file: File,
    private val cipher: StateCipher,
) {
    /** Stores the record in the app's no-backup files directory. */
    constructor(context: Context) : this(
        File(context.noBackupFilesDir, "telemetry-v1/authority.bin"),
        AndroidStateCipher(),
    )

    /**
     * An unreadable record counts as missing, so a failed decrypt here makes the old file be
     * overwritten with a fresh state.
     */
    @Synchronized
    fun recordPublicDisclosure(digest: String, accepted: Boolean) = write(
        (read() ?: LocalState.fresh(registryVersion = 6)).withPublicDisclosure(digest, accepted),
    )

    @Synchronized
    fun setUploadNetwork(choice: UploadNetwork) = write(
        (read() ?: LocalState.fresh(registryVersion = 6)).copy(uploadNetwork = choice),
    )

    @Synchronized
    fun withdrawLocally(normal: Boolean, enhanced: Boolean) {
        // Enhanced withdrawal needs normal withdrawal too, so normal=false with enhanced=true
        // throws IllegalArgumentException.
        require(!enhanced || normal)
        // With no readable record nothing is written, but the crash cleanup below still runs.
        read()?.let { write(it.withdrawn(normal, enhanced)) }
        if (!normal) {
            CrashTelemetryBridge.disarm()
            File(file.parentFile, "crash-envelope.json").delete()
        }
    }

    @Synchronized
    fun read(): LocalState? {
        if (!file.exists()) return null
        return try {
            LocalState.fromJson(
                TelemetryWire.json.parseToJsonElement(
                    cipher.decrypt(file.readBytes()).decodeToString(),
                ).jsonObject,
            )
        } catch (e: Exception) {
            // Any decrypt, parse or decode failure is reported the same way as an absent file.
            null
        }
    }

    /**
     * Persists the state atomically through a temporary file. Before writing, the crash
     * bridge is disarmed unless the state authorizes crash collection, and the crash
     * envelope is deleted when normal opt-in is missing or withdrawn.
     */
    @Synchronized
    fun write(state: LocalState) {
        if (
            !state.localNormalOptIn ||
            !state.normalAuthorized ||
            !state.collectionEnabled ||
            state.localWithdrawal
        ) {
            CrashTelemetryBridge.disarm()
        }
        if (!state.localNormalOptIn || state.localWithdrawal) {
            File(file.parentFile, "crash-envelope.json").delete()
        }
        file.parentFile?.mkdirs()
        val ciphertext = cipher.encrypt(state.toJson().toString().encodeToByteArray())
        val temporary = File.createTempFile("authority-", ".tmp", file.parentFile)
        try {
            temporary.outputStream().use {
                it.write(ciphertext)
                // Syncs the bytes to the device before the move, so the file that replaces the
                // record holds the complete ciphertext.
                it.fd.sync()
            }
            try {
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            } catch (e: AtomicMoveNotSupportedException) {
                // Falls back to a plain replacing move where the filesystem cannot rename
                // atomically.
                Files.move(
                    temporary.toPath(),
                    file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
        } finally {
            // After a successful move there is nothing left to delete; after a failure this
            // removes the leftover temporary file.
            temporary.delete()
        }
    }
}
