/*
 * Stores a single session token as one AES-GCM encrypted record file behind SessionStore's read,
 * write and clear. write checks the token, encrypts it with the key from SessionKeyProvider and a
 * new IV, writes a header plus IV and ciphertext to a sibling temporary file, then moves that over
 * the target. read parses and checks the same layout field by field, then decrypts. Any failure
 * while reading deletes the record through clear and yields null. The key provider has to return
 * the same key across calls, or earlier records fail to decrypt and are discarded.
 */
package zenvolor.account

import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec

class FileSessionStore(
    private val file: Path,
    private val keyProvider: SessionKeyProvider,
    private val random: SecureRandom = SecureRandom()
) : SessionStore {
    override suspend fun read(): String? {
        // A missing file, or a path that is not a regular file, means no session rather than an
        // error.
        if (!Files.isRegularFile(file)) return null
        return try {
            Files.newInputStream(file).use { input ->
                DataInputStream(input).use { stream ->
                    val magic = ByteArray(MAGIC.size)
                    stream.readFully(magic)
                    require(magic.contentEquals(MAGIC)) { "invalid session record" }
                    require(stream.readUnsignedByte() == FORMAT_VERSION) { "unsupported session record" }
                    val ivLength = stream.readUnsignedByte()
                    require(ivLength == IV_LENGTH) { "invalid session IV" }
                    val ciphertextLength = stream.readInt()
                    // The lower bound is the 16-byte GCM tag, which even an empty plaintext
                    // produces, and both bounds limit the allocation below before any data is
                    // read.
                    require(ciphertextLength in MIN_CIPHERTEXT_LENGTH..MAX_CIPHERTEXT_LENGTH) {
                        "invalid session ciphertext"
                    }
                    val iv = ByteArray(ivLength)
                    stream.readFully(iv)
                    val ciphertext = ByteArray(ciphertextLength)
                    stream.readFully(ciphertext)
                    // The record has to end exactly after the ciphertext, so any extra bytes make
                    // it invalid.
                    require(stream.read() == -1) { "trailing session data" }
                    decrypt(iv = iv, ciphertext = ciphertext)
                }
            }
        } catch (error: Exception) {
            // An unreadable record is discarded.
            clear()
            null
        }
    }

    override suspend fun write(token: String) {
        // The limit counts UTF-16 characters, not bytes, and rejecting blank tokens lets decrypt
        // treat an empty result as invalid.
        require(token.isNotBlank() && token.length <= MAX_TOKEN_LENGTH) { "invalid session token" }
        val (iv, ciphertext) = encrypt(token)
        file.parent?.let(Files::createDirectories)
        val temporary = file.resolveSibling("${file.fileName}.tmp")
        try {
            // The layout is 4 magic bytes, version, IV length, a 4-byte ciphertext length, the IV,
            // then the ciphertext. For example, a 20-character ASCII token gives 36 ciphertext
            // bytes and a 58-byte file.
            Files.newOutputStream(temporary).use { output ->
                DataOutputStream(output).use { stream ->
                    stream.write(MAGIC)
                    stream.writeByte(FORMAT_VERSION)
                    stream.writeByte(iv.size)
                    stream.writeInt(ciphertext.size)
                    stream.write(iv)
                    stream.write(ciphertext)
                    stream.flush()
                }
            }
            // When the filesystem cannot move atomically, a plain replacing move is used instead.
            try {
                Files.move(
                    temporary,
                    file,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move this finds nothing, and after a failure it removes the
            // partial temporary file.
            Files.deleteIfExists(temporary)
        }
    }

    override suspend fun clear() {
        Files.deleteIfExists(file)
        // This also removes a temporary file left behind by an interrupted write.
        Files.deleteIfExists(file.resolveSibling("${file.fileName}.tmp"))
    }

    private fun encrypt(plaintext: String): Pair<ByteArray, ByteArray> {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keyProvider.getOrCreate(), random)
        val iv = cipher.iv
        // read accepts only 12-byte IVs, so a generated IV of any other length is rejected here.
        require(iv.size == IV_LENGTH) { "invalid generated session IV" }
        return iv to cipher.doFinal(plaintext.toByteArray(Charsets.UTF_8))
    }

    private fun decrypt(iv: ByteArray, ciphertext: ByteArray): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            keyProvider.getOrCreate(),
            GCMParameterSpec(TAG_BITS, iv)
        )
        // doFinal checks the GCM tag and throws on a wrong key or altered data, which read turns
        // into discarding the record.
        val token = String(cipher.doFinal(ciphertext), Charsets.UTF_8)
        require(token.isNotEmpty()) { "empty session token" }
        return token
    }

    private companion object {
        val MAGIC = byteArrayOf('D'.code.toByte(), 'S'.code.toByte(), 'A'.code.toByte(), 'S'.code.toByte())
        const val FORMAT_VERSION = 1
        const val IV_LENGTH = 12
        const val MIN_CIPHERTEXT_LENGTH = 16
        const val MAX_TOKEN_LENGTH = 4096
        const val MAX_CIPHERTEXT_LENGTH = 16416
        const val TAG_BITS = 128
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
