package zenvolor.ui.i18n

import com.welrivex.dashobd.i18n.AppLanguage

/** All bundled non-English translations keyed by language. Partial maps fall back through [StringCatalog.get]. */
val bundledTranslations: Map<AppLanguage, Map<StringKey, String>> = mapOf(
    AppLanguage.ES to spanishStrings,
    AppLanguage.FR to getFrenchStrings(),
    AppLanguage.DE to germanStrings,
    AppLanguage.IT to italianStrings,
    AppLanguage.PT to portugueseStrings,
    AppLanguage.ZH to chineseStrings,
)
