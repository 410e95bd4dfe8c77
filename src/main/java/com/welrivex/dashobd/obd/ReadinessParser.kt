/*
 * Decodes the four payload bytes of the MIL status and readiness reply into a ReadinessStatus.
 * Byte A gives the lamp state and the code count. Byte B gives the continuous monitors and the
 * engine type. Bytes C and D give the non-continuous monitors, named from the spark table or the
 * compression table according to B.
 */
package com.welrivex.dashobd.obd

object ReadinessParser {

    private val SPARK_NON_CONTINUOUS_MONITOR_NAMES = mapOf(
        0 to "EGR",
        1 to "Oxygen Sensor Heater",
        2 to "Oxygen Sensor",
        3 to "A/C Refrigerant",
        4 to "Secondary Air",
        5 to "Evaporative System",
        6 to "Heated Catalyst",
        7 to "Catalyst",
    )

    private val COMPRESSION_NON_CONTINUOUS_MONITOR_NAMES = mapOf(
        0 to "NMHC Catalyst",
        1 to "NOx/SCR Aftertreatment",
        3 to "Boost Pressure",
        5 to "Exhaust Gas Sensor",
        6 to "PM Filter",
        7 to "EGR/VVT System",
    )

    private val CONTINUOUS_MONITOR_NAMES = mapOf(
        0 to "Misfire",
        1 to "Fuel System",
        2 to "Components",
    )

    // bytes: A = payload byte 0, B = 1, C = 2, D = 3
    // Inverted: bit = 1 means monitor NOT complete
    fun parse(bytes: List<Int>): ReadinessStatus? {
        // Fewer than four bytes gives null instead of a partial status.
        if (bytes.size < 4) return null
        val a = bytes[0]
        val b = bytes[1] and 0xFF
        val c = bytes[2] and 0xFF
        val d = bytes[3] and 0xFF

        val milOn = (a and 0x80) != 0
        // Example: A = 0x83 gives milOn true and dtcCount 3.
        val dtcCount = a and 0x7F

        // As with C and D, only monitors whose support bit is set in B are reported; bits 4-6 mean incomplete.
        val continuous = CONTINUOUS_MONITOR_NAMES
            .filter { (bit, _) -> (b and (1 shl bit)) != 0 }
            .entries.associate { (bit, name) ->
                name to ((b and (1 shl (bit + 4))) == 0)
            }

        // Bit 3 of B selects the compression table. That table has no names for bits 2 and 4, so
        // those C bits are ignored for compression engines.
        val isCompression = (b and 0x08) != 0
        val nonContinuousNames = if (isCompression) {
            COMPRESSION_NON_CONTINUOUS_MONITOR_NAMES
        } else {
            SPARK_NON_CONTINUOUS_MONITOR_NAMES
        }
        // Example on a spark engine: C = 0x81 and D = 0x80 give EGR complete and Catalyst
        // incomplete.
        val nonContinuous = nonContinuousNames
            .filter { (bit, _) -> (c and (1 shl bit)) != 0 }
            .entries.associate { (bit, name) ->
                name to ((d and (1 shl bit)) == 0)
            }

        return ReadinessStatus(
            milOn = milOn,
            dtcCount = dtcCount,
            continuousMonitorsComplete = continuous,
            nonContinuousMonitorsComplete = nonContinuous,
        )
    }
}
