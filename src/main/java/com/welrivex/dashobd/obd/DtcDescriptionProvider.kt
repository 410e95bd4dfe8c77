package com.welrivex.dashobd.obd

import com.welrivex.dashobd.i18n.AppLanguage

/**
 * Read-only DTC label lookup backed by [ManufacturerDtcCatalog].
 */
internal object DtcDescriptionProvider {

    /**
     * Resolve localized or standardized meaning for [dtcCode]; null when unknown.
     * [make] is an optional vehicle make used for manufacturer-specific descriptions.
     */
    fun describe(dtcCode: String, make: String? = null, language: AppLanguage = AppLanguage.EN): String? =
        ManufacturerDtcCatalog.describe(dtcCode, make, language)

    /**
     * Checks with the default language, so only whether a label exists for the code and make
     * matters.
     */
    fun hasDescription(dtcCode: String, make: String? = null): Boolean =
        describe(dtcCode, make) != null
}
