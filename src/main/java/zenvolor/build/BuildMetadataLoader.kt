/*
 * Reads the build metadata properties stream once, checks its compiledAt timestamp, and wraps the
 * outcome in a BuildMetadataLoadResult. load() hands back the first computed result on every later
 * call, and loadUncached() does the reading. A missing key or malformed timestamp gives Corrupt,
 * while a failure to open or read the stream gives Unavailable.
 */
package zenvolor.build

import java.io.FileNotFoundException
import java.io.InputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import java.util.Properties

internal class BuildMetadataLoader(
    private val openAsset: () -> InputStream,
) {
    /**
     * Every outcome is cached, failures included, so a Corrupt or Unavailable result is never
     * retried on this instance.
     */
    private var cachedResult: BuildMetadataLoadResult? = null

    fun load(): BuildMetadataLoadResult {
        val existing = cachedResult
        if (existing != null) return existing

        return loadUncached().also { cachedResult = it }
    }

    private fun loadUncached(): BuildMetadataLoadResult {
        return try {
            val properties = Properties()
            // use closes the stream after load even if parsing throws, and a throw lands in the
            // catch blocks below.
            openAsset().use(properties::load)

            val compiledAt = properties.getProperty(COMPILED_AT_KEY)
                ?: return BuildMetadataLoadResult.Corrupt("Missing $COMPILED_AT_KEY")

            if (!isValidTimestamp(compiledAt)) {
                return BuildMetadataLoadResult.Corrupt("Malformed $COMPILED_AT_KEY")
            }

            BuildMetadataLoadResult.Available(BuildMetadata(compiledAt))
        } catch (_: FileNotFoundException) {
            BuildMetadataLoadResult.Unavailable(ASSET_NAME)
        } catch (error: Exception) {
            // Any other failure reports its message, or the asset name when the message is null.
            BuildMetadataLoadResult.Unavailable(error.message ?: ASSET_NAME)
        }
    }

    private fun isValidTimestamp(value: String): Boolean =
        runCatching { LocalDateTime.parse(value, TIMESTAMP_FORMAT) }.isSuccess

    private companion object {
        const val ASSET_NAME = "build-metadata.properties"
        const val COMPILED_AT_KEY = "compiledAt"
        /**
         * Strict resolution with the uuuu year rejects impossible or loosely written values:
         * 02/29/2024 13:05:09 parses, but 02/30/2024 13:05:09 and 2/29/2024 13:05:09 do not.
         */
        val TIMESTAMP_FORMAT: DateTimeFormatter =
            DateTimeFormatter.ofPattern("MM/dd/uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT)
    }
}
