/*
 * Persists AdapterQuirks as JSON text through QuirksPersistence under each session key's
 * persistenceKey; save encodes and writes, and load reads and decodes.
 */
package zenvolor.bt

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class AdapterQuirksStore(private val persistence: QuirksPersistence) {
    private val json = Json { ignoreUnknownKeys = true }

    fun load(sessionKey: AdapterSessionKey): AdapterQuirks? =
        persistence.read(sessionKey.persistenceKey)?.let {
            // Stored text that cannot be decoded is treated as absent quirks, so the caller gets
            // null instead of an exception.
            runCatching { json.decodeFromString<AdapterQuirks>(it) }.getOrNull()
        }

    fun save(sessionKey: AdapterSessionKey, quirks: AdapterQuirks) {
        persistence.write(sessionKey.persistenceKey, json.encodeToString(quirks))
    }
}
