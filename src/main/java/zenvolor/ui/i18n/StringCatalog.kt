package zenvolor.ui.i18n

import com.welrivex.dashobd.i18n.AppLanguage

/** Resolves a [StringKey] for a language: target translation → English → raw key name. */
object StringCatalog {

    /**
     * A copy, so registering overlays never alters bundledTranslations.
     */
    private val overlays: MutableMap<AppLanguage, Map<StringKey, String>> =
        bundledTranslations.toMutableMap()

    fun get(key: StringKey, language: AppLanguage): String =
        overlays[language]?.get(key)
            ?: getEnglishStrings()[key]
            ?: key.name

    /** Apply a (possibly partial) translation overlay for [language], replacing any existing one. */
    fun registerOverlay(language: AppLanguage, translations: Map<StringKey, String>) {
        // Replaces rather than merges, so keys missing here fall back to English even if bundled
        // had them.
        overlays[language] = translations
    }
}
