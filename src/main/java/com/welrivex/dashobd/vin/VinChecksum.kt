package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.VinChecksumStatus

/**
 * The VIN check digit (position 9) of 49 CFR 565 / ISO 3779: each character is transliterated to
 * a number (digits as themselves, letters A-H = 1-8, J-R = 1-9 skipping O and Q, S-Z = 2-9),
 * multiplied by the weight of its position, and the sum taken modulo 11; a remainder of 10 is
 * written as X.
 */
object VinChecksum {
    private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

    /** The transliterated value of [c], or null for a character a VIN may not contain (I, O, Q...). */
    fun transliterate(c: Char): Int? = when (c) {
        in '0'..'9' -> c - '0'
        in 'A'..'H' -> c - 'A' + 1
        in 'J'..'N' -> c - 'J' + 1
        'P' -> 7
        'R' -> 9
        in 'S'..'Z' -> c - 'S' + 2
        else -> null
    }

    /** The check digit that [vin] should carry, or null when it is not 17 valid characters. */
    fun expectedCheckDigit(vin: String): Char? {
        if (vin.length != 17) return null
        var sum = 0
        for (i in vin.indices) {
            val value = transliterate(vin[i]) ?: return null
            sum += value * WEIGHTS[i]
        }
        val remainder = sum % 11
        return if (remainder == 10) 'X' else '0' + remainder
    }

    /**
     * Valid or Invalid by the check digit; NotApplicable for VINs that need not carry one: only
     * North American VINs (first character 1 to 5) must, and position 9 must then hold a digit or
     * X. Null when [vin] (already trimmed and uppercased) is not 17 valid VIN characters, so
     * nothing could be checked.
     */
    fun status(vin: String): VinChecksumStatus? {
        val expected = expectedCheckDigit(vin) ?: return null
        val actual = vin[8]
        if (vin[0] !in '1'..'5' || (actual != 'X' && actual !in '0'..'9')) return VinChecksumStatus.NotApplicable
        return if (actual == expected) VinChecksumStatus.Valid else VinChecksumStatus.Invalid
    }

    fun isValid(vin: String): Boolean = status(vin) == VinChecksumStatus.Valid
}
