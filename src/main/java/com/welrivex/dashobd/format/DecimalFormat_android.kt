package com.welrivex.dashobd.format

import java.util.Locale

/** Fixed decimal rendering using Locale.US so the decimal separator is always a dot. */
fun formatFixed(value: Double, decimals: Int): String =
    String.format(Locale.US, "%." + decimals + "f", value)
