/*
 * Builds a diagnostics snapshot from two injected suppliers, one for the installation public key
 * and one for the decrypted telemetry state. Each supplier runs in its own runCatching, so a
 * failure in one still lets the other's value through, and the failure shows up as an unavailable
 * flag rather than an exception.
 */
package zenvolor.telemetry

import android.content.Context
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.security.KeyStore

class TelemetryDiagnosticsReader(
    private val existingPublicKey: () -> ByteArray?,
    private val existingState: () -> JsonObject?,
) {
    fun read(): TelemetryDiagnosticsSnapshot {
        // A null key becomes a successful null, shown as "none stored", while a thrown error sets
        // identityUnavailable.
        val fingerprint = runCatching {
            existingPublicKey()?.let(TelemetryWire::sha256)
        }
        val receipt = runCatching {
            // A key holding an explicit JSON null counts as no receipt, and a value that is not an
            // object makes jsonObject throw, which sets receiptUnavailable.
            existingState()?.get("last_upload_receipt")
                ?.takeIf { it !is JsonNull }
                ?.jsonObject
                ?.let(LocalUploadReceipt::fromJson)
        }
        return TelemetryDiagnosticsSnapshot(
            fingerprint = fingerprint.getOrNull(),
            receipt = receipt.getOrNull(),
            identityUnavailable = fingerprint.isFailure,
            receiptUnavailable = receipt.isFailure,
        )
    }

    companion object {
        fun fromContext(context: Context): TelemetryDiagnosticsReader {
            val stateFile = File(context.noBackupFilesDir, "telemetry-v1/authority.bin")
            // The key store is only opened inside the lambda, so each use gets a freshly loaded
            // store and any load error is caught by read.
            return forStorage(stateFile) { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }
        }

        // Builds a reader over the given encrypted state file and key store.
        fun forStorage(
            file: File,
            keyStore: () -> KeyStore?,
        ): TelemetryDiagnosticsReader = TelemetryDiagnosticsReader(
            existingPublicKey = { AndroidInstallationSigner.existingPublicKeySpki(keyStore()) },
            existingState = {
                if (!file.exists()) {
                    // A missing state file means nothing stored, not unavailable.
                    null
                } else {
                    val encrypted = file.readBytes()
                    // Decryption, UTF-8 decoding or JSON parsing errors propagate out of this
                    // lambda and are caught in read as a receipt failure.
                    val plaintext = AndroidStateCipher(keyStore).decrypt(encrypted)
                    TelemetryWire.json.parseToJsonElement(String(plaintext, Charsets.UTF_8)).jsonObject
                }
            },
        )
    }
}
