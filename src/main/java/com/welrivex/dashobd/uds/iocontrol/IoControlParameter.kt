package com.welrivex.dashobd.uds.iocontrol

/**
 * The inputOutputControlParameter byte for InputOutputControlByIdentifier.
 */
enum class IoControlParameter(val id: Int) {
    /** 0x00 — hand control back to the ECU control program. */
    RETURN_CONTROL_TO_ECU(0x00),
    /** 0x01 — drive the actuator to its default state. */
    RESET_TO_DEFAULT(0x01),
    /** 0x02 — freeze the actuator's current state. */
    FREEZE_CURRENT_STATE(0x02),
    /** 0x03 — short-term adjustment to the supplied controlState. */
    SHORT_TERM_ADJUSTMENT(0x03),
}
