/*
 * Maps a language tag to one of the supported app languages, using English when the tag is blank
 * or unrecognized.
 */
package com.welrivex.dashobd.i18n

enum class AppLanguage(val tag: String, val nativeName: String) {
    EN("en", "English"),
    ES("es", "Español"),
    FR("fr", "Français"),
    DE("de", "Deutsch"),
    IT("it", "Italiano"),
    PT("pt", "Português"),
    ZH("zh", "中文");

    companion object {
        fun fromLanguageTag(tag: String?): AppLanguage {
            if (tag.isNullOrBlank()) return EN
            val normalized = tag.trim().lowercase()
            // Only the primary subtag counts, so "pt_BR" matches PT and "zh-Hant" matches ZH.
            val primary = normalized.split('-', '_').first()
            return entries.firstOrNull { it.tag == primary } ?: EN
        }
    }
}
