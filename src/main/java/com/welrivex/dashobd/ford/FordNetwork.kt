package com.welrivex.dashobd.ford

/**
 * Ford CAN networks and the diagnostic connector pins they use:
 *  - HS-CAN: pins 6 and 14
 *  - MS-CAN: pins 3 and 11
 */
enum class FordNetwork(val pins: List<Int>) {
    HS_CAN(listOf(6, 14)),
    MS_CAN(listOf(3, 11));

    companion object {
        /**
         * Matches the enum name ignoring case: "ms_can" gives MS_CAN, "MS-CAN" gives null.
         */
        fun fromTokenOrNull(token: String): FordNetwork? =
            entries.firstOrNull { it.name.equals(token, ignoreCase = true) }
    }
}
