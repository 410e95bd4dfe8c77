/*
 * Lists OBD service modes with their numeric codes and labels; each code equals the leading two
 * hex digits of the ObdCommand raw text for that mode.
 */
package com.welrivex.dashobd.obd

enum class ObdMode(
    val code: Int,
    val displayName: String,
) {
    CURRENT_DATA(0x01, "Current Data"),
    FREEZE_FRAME(0x02, "Freeze Frame"),
    CONFIRMED_DTCS(0x03, "Confirmed DTCs"),
    CLEAR_DTCS(0x04, "Clear DTCs"),
    PENDING_DTCS(0x07, "Pending DTCs"),
    VEHICLE_INFO(0x09, "Vehicle Information"),
    PERMANENT_DTCS(0x0A, "Permanent DTCs"),
}
