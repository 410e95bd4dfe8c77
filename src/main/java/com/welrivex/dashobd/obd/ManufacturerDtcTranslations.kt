/*
 * Gathers the manufacturer trouble code translation tables for each language; Italian's table
 * comes from a function call, the others from values, and a language not listed looks up as null.
 */
package com.welrivex.dashobd.obd

import com.welrivex.dashobd.i18n.AppLanguage

val bundledManufacturerDtcTranslations: Map<AppLanguage, Map<String, String>> = mapOf(
    AppLanguage.ES to manufacturerDtcTranslationsEs,
    AppLanguage.FR to manufacturerDtcTranslationsFr,
    AppLanguage.DE to manufacturerDtcTranslationsDe,
    AppLanguage.IT to getManufacturerDtcTranslationsIt(),
    AppLanguage.PT to manufacturerDtcTranslationsPt,
    AppLanguage.ZH to manufacturerDtcTranslationsZh,
)
