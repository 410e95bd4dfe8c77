package zenvolor.garage

import com.welrivex.dashobd.obd.VinParser

/**
 * Same normalization as toConnectedGarageIdentity; null when the receiver is null or fails
 * validation.
 */
internal fun String?.normalizeVin(): String? = this
    ?.trim()
    ?.uppercase()
    ?.takeIf(VinParser::isValid)
