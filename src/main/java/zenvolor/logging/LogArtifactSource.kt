/*
 * Hides whether a log artifact's bytes come from an in-memory array or a file, behind a name and a
 * stream opener. Both variants build their descriptor through streamedDescriptor and pass
 * openStream as a function reference, so that helper decides when to open streams. The interface
 * is sealed, so these two variants are its only implementations.
 */
package zenvolor.logging

import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.security.NoSuchAlgorithmException

sealed interface LogArtifactSource {
    val name: String

    fun openStream(): InputStream

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun descriptor(): LogArtifactDescriptor

    data class Bytes(
        override val name: String,
        val bytes: ByteArray,
    ) : LogArtifactSource {
        override fun openStream(): InputStream = ByteArrayInputStream(bytes)

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun descriptor(): LogArtifactDescriptor = streamedDescriptor(name, ::openStream)
    }

    data class FileSource(
        override val name: String,
        val file: File,
    ) : LogArtifactSource {
        /**
         * Each call opens a new FileInputStream, which the caller must close.
         */
        override fun openStream(): InputStream = FileInputStream(file)

        @Throws(IOException::class, NoSuchAlgorithmException::class)
        override fun descriptor(): LogArtifactDescriptor = streamedDescriptor(name, ::openStream)
    }
}
