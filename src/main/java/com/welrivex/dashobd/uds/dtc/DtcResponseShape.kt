package com.welrivex.dashobd.uds.dtc

/** Which body layout a 0x19 reply uses after the sub-function echo. */
enum class DtcResponseShape {
    /** availabilityMask, dtcFormatId, count (2 B). */
    COUNT,
    /** availabilityMask, then N×[DTC hi mid lo, status]. */
    DTC_LIST,
    /** availabilityMask, then N×[severity, functionalUnit, DTC hi mid lo, status]. */
    SEVERITY_LIST,
    /** availabilityMask, dtcFormatId, then N×[DTC hi mid lo, status] (WWH-OBD). */
    WWH_DTC_LIST,
    /** availabilityMask, severityAvailabilityMask, dtcFormatId, then N×[severity, DTC hi mid lo, status] (WWH-OBD). */
    WWH_SEVERITY_LIST,
    /** Optional leading DTC and status, then opaque record data. */
    RECORD
}
