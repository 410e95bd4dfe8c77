/*
 * Turns the data bytes of one Mode 02 freeze-frame PID reply into a FreezeFrameEntry holding the
 * raw number, an English label and a value text with units. The PID is matched in any letter case
 * and stored uppercased. Unknown PIDs, and replies with fewer bytes than the PID needs, give null.
 * Each byte is masked to its low eight bits before use, and any extra bytes are ignored.
 */
package com.welrivex.dashobd.obd

import com.welrivex.dashobd.format.formatFixed

/**
 * Parses Mode 02 freeze frame PID responses (standard OBD-II formulas).
 */
internal object FreezeFrameParser {

    /**
     * Short input returns null instead of throwing: one-byte PIDs need one byte and two-byte PIDs
     * (0C, 42, 1F, 10) need two.
     */
    fun parsePid(pid: String, bytes: List<Int>): FreezeFrameEntry? {
        val upper = pid.uppercase()
        return when (upper) {
            "0C" -> {
                if (bytes.size < 2) return null
                // Big-endian 16-bit value A*256+B, so 0x1A, 0xF8 gives 6904.
                val raw = (bytes[0] and 0xFF) * 256 + (bytes[1] and 0xFF)
                // Raw counts quarter rpm, and integer division drops the remainder: 6904 shows as
                // 1726 rpm.
                val rpm = raw / 4
                FreezeFrameEntry(upper, raw, "Engine RPM", "$rpm rpm")
            }
            "0D" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                FreezeFrameEntry(upper, raw, "Vehicle Speed", "$raw km/h")
            }
            "05" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                // The offset of 40 maps 0..255 onto -40..215°C, so 90 shows as 50°C; PIDs 0F, 5C
                // and 46 use the same rule.
                val temp = raw - 40
                FreezeFrameEntry(upper, raw, "Coolant Temperature", "$temp°C")
            }
            "04" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                // Scales 0..255 onto 0..100%, so 128 gives 50.196…, shown with one decimal through
                // formatFixed; PIDs 11 and 2F use the same rule.
                val load = raw / 2.55
                FreezeFrameEntry(upper, raw, "Engine Load", "${formatFixed(load, 1)}%")
            }
            "42" -> {
                if (bytes.size < 2) return null
                val raw = (bytes[0] and 0xFF) * 256 + (bytes[1] and 0xFF)
                // Raw is in millivolts, so 0x36, 0xB0 gives 14000, shown as 14.000V.
                val voltage = raw / 1000.0
                FreezeFrameEntry(upper, raw, "Control Module Voltage", "${formatFixed(voltage, 3)}V")
            }
            "11" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                val pct = raw / 2.55
                FreezeFrameEntry(upper, raw, "Throttle Position", "${formatFixed(pct, 1)}%")
            }
            "2F" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                val pct = raw / 2.55
                FreezeFrameEntry(upper, raw, "Fuel Level", "${formatFixed(pct, 1)}%")
            }
            "33" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                FreezeFrameEntry(upper, raw, "Barometric Pressure", "$raw kPa")
            }
            "0F" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                val temp = raw - 40
                FreezeFrameEntry(upper, raw, "Intake Air Temperature", "${temp}°C")
            }
            "1F" -> {
                if (bytes.size < 2) return null
                val raw = (bytes[0] and 0xFF) * 256 + (bytes[1] and 0xFF)
                // Seconds counted directly, with at most 65535 from two bytes.
                FreezeFrameEntry(upper, raw, "Engine Run Time", "$raw s")
            }
            "10" -> {
                if (bytes.size < 2) return null
                val raw = (bytes[0] and 0xFF) * 256 + (bytes[1] and 0xFF)
                // Raw is in hundredths of g/s, so 1234 shows as 12.34 g/s.
                val maf = raw / 100.0
                FreezeFrameEntry(upper, raw, "MAF Air Flow Rate", "${formatFixed(maf, 2)} g/s")
            }
            "0E" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                // Half-degree steps offset by -64, so 128 gives 0.0° and 0 gives -64.0°.
                val timing = raw / 2.0 - 64.0
                FreezeFrameEntry(upper, raw, "Timing Advance", "${formatFixed(timing, 1)}°")
            }
            "0B" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                // Absolute pressure, shown as the raw byte in kPa.
                FreezeFrameEntry(upper, raw, "Intake Manifold Pressure", "$raw kPa")
            }
            "5C" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                val temp = raw - 40
                FreezeFrameEntry(upper, raw, "Engine Oil Temperature", "${temp}°C")
            }
            "46" -> {
                if (bytes.isEmpty()) return null
                val raw = bytes[0] and 0xFF
                val temp = raw - 40
                FreezeFrameEntry(upper, raw, "Ambient Air Temperature", "${temp}°C")
            }
            else -> null
        }
    }
}
