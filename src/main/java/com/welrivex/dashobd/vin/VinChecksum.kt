package com.welrivex.dashobd.vin

import com.welrivex.dashobd.vehicle.profile.VinChecksumStatus

/**
 * VIN check digit (position 9) test. The check digit is mandatory only for North American VINs
 * (first character 1 to 5), so any other VIN is NotApplicable.
 */
object VinChecksum {
    private val WEIGHTS = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)

    private val LETTER_VALUES = mapOf(
        'A' to 1, 'B' to 2, 'C' to 3, 'D' to 4, 'E' to 5, 'F' to 6, 'G' to 7, 'H' to 8,
        'J' to 1, 'K' to 2, 'L' to 3, 'M' to 4, 'N' to 5, 'P' to 7, 'R' to 9,
        'S' to 2, 'T' to 3, 'U' to 4, 'V' to 5, 'W' to 6, 'X' to 7, 'Y' to 8, 'Z' to 9,
    )

    /** Null when [vin] is not 17 characters of 0-9 and A-Z without I, O and Q. */
    fun status(vin: String): VinChecksumStatus? {
        val values = vin.map { c -> if (c in '0'..'9') c - '0' else LETTER_VALUES[c] ?: return null }
        if (values.size != 17) return null
        if (vin[0] !in '1'..'5') return VinChecksumStatus.NotApplicable
        val remainder = values.indices.sumOf { values[it] * WEIGHTS[it] } % 11
        val expected = if (remainder == 10) 'X' else '0' + remainder
        return if (vin[8] == expected) VinChecksumStatus.Valid else VinChecksumStatus.Invalid
    }
}
