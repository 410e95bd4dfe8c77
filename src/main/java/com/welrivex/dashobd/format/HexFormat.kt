package com.welrivex.dashobd.format

import java.util.Locale

/** Uppercase, zero-padded hexadecimal rendering of an integer. */
fun Int.toHexUpper(width: Int): String =
    this.toString(16).uppercase(Locale.ROOT).padStart(width, '0')
