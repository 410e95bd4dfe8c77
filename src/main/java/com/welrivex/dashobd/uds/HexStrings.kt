/*
 * Normalizes hex text by trimming, dropping spaces and uppercasing, and tests for nonempty
 * uppercase hex.
 */
@file:JvmName("UdsAddressingContextKt")

package com.welrivex.dashobd.uds

import java.util.Locale

internal fun String.normalizedHex(): String =
    trim().replace(" ", "").uppercase(Locale.ROOT)

internal fun String.isHex(): Boolean =
    isNotEmpty() && all { it in '0'..'9' || it in 'A'..'F' }
