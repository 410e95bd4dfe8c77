/*
 * Looks up a text description for a diagnostic trouble code, trying a per-language translation map
 * first and falling back to the English catalog. The English catalog arrives as a load result that
 * marks it complete, partial or failed. Both maps are read from classpath JSON resources by a
 * small flat-object parser that upper-cases keys, so lookups upper-case the code as well. The
 * English result is cached against the provider function that produced it, and replacing loader or
 * loadResultProvider drops that cache; replacing translationLoader clears the per-language cache.
 * Every cache write happens under the object's monitor, while English reads have a lock-free fast
 * path through volatile fields.
 */
package zenvolor.obd

import com.welrivex.dashobd.i18n.AppLanguage
import com.welrivex.dashobd.packageddata.AssetLoadStage
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult
import com.welrivex.dashobd.packageddata.packagedDataIssue

/**
 * Bundled DTC description catalog with optional per-language translations.
 */
internal object DtcDescriptionCatalog {

    private const val ResourcePath = "zenvolor/dtc/p0xxx-descriptions.json"
    private const val UnknownDescription =
        "Manufacturer-specific or uncommon code - look up online."

    /**
     * Guarded by the object's monitor. It keeps one map per language, including empty maps for
     * missing or damaged resources, so a failed translation is not reloaded until
     * translationLoader is replaced.
     */
    private val translationCache = LinkedHashMap<AppLanguage, Map<String, String>>()

    fun descriptionFor(code: String, language: AppLanguage = AppLanguage.EN): String {
        // Upper-casing matches the parser's upper-cased keys, so "p0300" and "P0300" find the same
        // entry.
        val key = code.uppercase()
        // English is the fallback when a requested translation lacks this code.
        if (language != AppLanguage.EN) {
            // A missing key, or an empty map from a missing translation resource, falls through to
            // the English lookup; English requests never consult translations.
            translationsFor(language)[key]?.let { return it }
        }
        // Complete and Partial results both return the entry or a generic text for unknown codes;
        // Failed names the stage of its first issue instead.
        return when (val result = descriptions()) {
            is PackagedDataLoadResult.Complete -> result.value[key] ?: "Description unavailable."
            is PackagedDataLoadResult.Partial -> result.value[key] ?: "Description unavailable."
            is PackagedDataLoadResult.Failed -> {
                "Description catalog unavailable (${result.issues.first().stage})."
            }
        }
    }

    /**
     * The loader runs while the lock is held, so concurrent first requests for a language wait
     * instead of loading twice.
     */
    private fun translationsFor(language: AppLanguage): Map<String, String> = synchronized(this) {
        translationCache[language] ?: translationLoader(language).also {
            translationCache[language] = it
        }
    }

    @Volatile
    private var cached: PackagedDataLoadResult<Map<String, String>>? = null
    /**
     * Holds the provider that produced cached; descriptions() compares it by identity, so a cached
     * result is ignored once the provider has been replaced.
     */
    @Volatile
    private var cachedFor: (() -> PackagedDataLoadResult<Map<String, String>>)? = null

    /**
     * Replaceable map loader. Setting it also replaces [loadResultProvider]
     * with one that wraps the loaded map as a complete result.
     */
    internal var loader: () -> Map<String, String> = { loadFromResource(ResourcePath) }
        set(value) {
            field = value
            synchronized(this) {
                // The new map loader is wrapped as an always-complete result, and assigning
                // loadResultProvider also runs that property's setter, which clears the cache.
                loadResultProvider = { PackagedDataLoadResult.Complete(value()) }
                cached = null
                cachedFor = null
            }
        }

    internal var loadResultProvider: () -> PackagedDataLoadResult<Map<String, String>> =
        { loadResultFromResource(ResourcePath) }
        set(value) {
            field = value
            synchronized(this) {
                cached = null
                cachedFor = null
            }
        }

    /**
     * Loads the optional catalog for a language; results are cached per language.
     */
    internal var translationLoader: (AppLanguage) -> Map<String, String> = { language ->
        loadFromResource("zenvolor/dtc/p0xxx-descriptions.${language.tag}.json")
    }
        set(value) {
            synchronized(this) {
                // Swapping the loader and clearing the cache under one lock means translationsFor
                // sees either the old loader with its maps or the new loader with an empty cache.
                field = value
                translationCache.clear()
            }
        }

    private fun descriptions(): PackagedDataLoadResult<Map<String, String>> {
        // The provider is read once so the identity check and the call use the same function even
        // if a setter runs concurrently.
        val provider = loadResultProvider
        // Lock-free fast path; on a miss the provider is invoked under the lock.
        cached?.let {
            if (cachedFor === provider) return it
        }
        return synchronized(this) {
            // The check is repeated under the lock because another thread may have filled the
            // cache while this one waited; a Failed result is cached too and is kept until the
            // provider changes.
            cached?.takeIf { cachedFor === provider } ?: provider().also {
                cached = it
                cachedFor = provider
            }
        }
    }

    private fun loadFromResource(path: String): Map<String, String> {
        // The thread's context class loader is tried first, then this class's own loader; with
        // neither, the catalog is empty.
        val loader = Thread.currentThread().contextClassLoader
            ?: DtcDescriptionCatalog::class.java.classLoader
            ?: return emptyMap()
        // use closes the stream; a missing resource makes getResourceAsStream return null and the
        // result an empty map.
        return loader.getResourceAsStream(path)?.use { stream ->
            try {
                FlatStringObjectParser(stream.readBytes().toString(Charsets.UTF_8)).parse()
            } catch (throwable: Throwable) {
                System.err.println(
                    "DtcDescriptionCatalog: failed to load $path\n" +
                        throwable.stackTraceToString(),
                )
                // A damaged catalog loads as empty; for translations the
                // English descriptions are used instead.
                emptyMap()
            }
        } ?: emptyMap()
    }

    /**
     * Same resolution as loadFromResource, but problems become load results: no class loader fails
     * at OPEN, a parse exception fails at DECODE, and a missing resource counts as a complete
     * empty catalog, so every code then gets the generic unavailable text.
     */
    private fun loadResultFromResource(path: String): PackagedDataLoadResult<Map<String, String>> {
        val loader = Thread.currentThread().contextClassLoader
            ?: DtcDescriptionCatalog::class.java.classLoader
            ?: return PackagedDataLoadResult.Failed(
                listOf(
                    packagedDataIssue(
                        path,
                        AssetLoadStage.OPEN,
                        IllegalStateException("No class loader"),
                    ),
                ),
            )
        return loader.getResourceAsStream(path)?.use { stream ->
            try {
                PackagedDataLoadResult.Complete(
                    FlatStringObjectParser(stream.readBytes().toString(Charsets.UTF_8)).parse(),
                )
            } catch (e: Exception) {
                PackagedDataLoadResult.Failed(
                    listOf(packagedDataIssue(path, AssetLoadStage.DECODE, e)),
                )
            }
        } ?: PackagedDataLoadResult.Complete(emptyMap())
    }

    /**
     * Minimal parser for a flat `{"code":"text"}` object. Keys are upper-cased;
     * non-string values are skipped.
     */
    private class FlatStringObjectParser(private val text: String) {
        private var i = 0
        private val n = text.length

        /**
         * Expects one object whose members are string keys with any value; it returns at the
         * closing brace without checking anything after it.
         */
        fun parse(): Map<String, String> {
            val out = LinkedHashMap<String, String>()
            skipWhitespace()
            require(i < n && text[i] == '{') { "Expected '{' at $i" }
            i++
            skipWhitespace()
            if (i < n && text[i] == '}') { i++; return out }
            while (i < n) {
                skipWhitespace()
                val key = readString()
                skipWhitespace()
                require(i < n && text[i] == ':') { "Expected ':' at $i" }
                i++
                skipWhitespace()
                if (i < n && text[i] == '"') {
                    val value = readString()
                    // A later duplicate key overwrites an earlier one, and keys that differ only
                    // in case merge into one entry.
                    out[key.uppercase()] = value
                } else {
                    skipNonStringValue()
                }
                skipWhitespace()
                // After a comma the loop expects another key, so a trailing comma as in {"a":"b",}
                // fails inside readString.
                if (i < n && text[i] == ',') { i++; continue }
                require(i < n && text[i] == '}') { "Expected ',' or '}' at $i" }
                i++
                return out
            }
            // Reached only when the text ends right after a comma.
            throw IllegalArgumentException("Unterminated object")
        }

        private fun skipWhitespace() {
            while (i < n && text[i].isWhitespace()) i++
        }

        /**
         * Starts at an opening quote, decodes escapes and leaves i just past the closing quote.
         */
        private fun readString(): String {
            require(i < n && text[i] == '"') { "Expected '\"' at $i" }
            i++
            val sb = StringBuilder()
            while (true) {
                require(i < n) { "Unterminated string" }
                val c = text[i]
                if (c == '"') { i++; return sb.toString() }
                if (c != '\\') { sb.append(c); i++; continue }
                require(i + 1 < n) { "Dangling escape at $i" }
                when (val k = text[i + 1]) {
                    '"', '\\', '/' -> sb.append(k)
                    'b' -> sb.append('\b')
                    'f' -> sb.append('\u000C')
                    'n' -> sb.append('\n')
                    'r' -> sb.append('\r')
                    't' -> sb.append('\t')
                    'u' -> {
                        require(i + 5 < n) { "Bad \\u escape at $i" }
                        sb.append(text.substring(i + 2, i + 6).toInt(16).toChar())
                        i += 4
                    }
                    else -> throw IllegalArgumentException("Unknown escape \\$k at $i")
                }
                i += 2
            }
        }

        /**
         * Skips a number, literal, object or array value and stops at the comma or brace ending
         * the member. For [1,{"b":2}] depth goes up to 2 and back to 0, so inner commas are passed
         * over; quoted text is stepped over with its escapes so braces inside strings leave depth
         * unchanged.
         */
        private fun skipNonStringValue() {
            var depth = 0
            while (i < n) {
                val c = text[i]
                if (c == '"') {
                    i++
                    while (i < n && text[i] != '"') {
                        if (text[i] == '\\') i++
                        i++
                    }
                    if (i >= n) return
                    i++
                    continue
                }
                if ((c == ',' || c == '}') && depth == 0) return
                if (c == '{' || c == '[') depth++
                if (c == '}' || c == ']') { if (depth > 0) depth-- else return }
                i++
            }
        }
    }
}
