/*
 * Lists the supported UDS services, each with its request service id and display name, and maps a
 * request id or a positive-response id back to its entry.
 */
package com.welrivex.dashobd.uds

/** Supported UDS services. */
enum class UdsService(
    val sid: Int,
    val displayName: String
) {
    DIAGNOSTIC_SESSION_CONTROL(0x10, "Diagnostic Session Control"),
    ECU_RESET(0x11, "ECU Reset"),
    SECURITY_ACCESS(0x27, "Security Access"),
    COMMUNICATION_CONTROL(0x28, "Communication Control"),
    TESTER_PRESENT(0x3E, "Tester Present"),
    READ_DATA_BY_IDENTIFIER(0x22, "Read Data By Identifier"),
    READ_MEMORY_BY_ADDRESS(0x23, "Read Memory By Address"),
    READ_SCALING_DATA_BY_IDENTIFIER(0x24, "Read Scaling Data By Identifier"),
    WRITE_DATA_BY_IDENTIFIER(0x2E, "Write Data By Identifier"),
    CLEAR_DIAGNOSTIC_INFORMATION(0x14, "Clear Diagnostic Information"),
    READ_DTC_INFORMATION(0x19, "Read DTC Information"),
    ROUTINE_CONTROL(0x31, "Routine Control"),
    INPUT_OUTPUT_CONTROL_BY_IDENTIFIER(0x2F, "Input Output Control By Identifier");

    /**
     * A positive response id is the request id plus 0x40, so 0x22 is answered with 0x62.
     */
    val positiveResponseSid: Int
        get() = sid + 0x40

    companion object {
        /**
         * Scans the entries in declaration order and returns null for an id that no entry uses.
         */
        fun fromSid(sid: Int): UdsService? = entries.firstOrNull { it.sid == sid }

        /**
         * Reverses positiveResponseSid, so 0x59 maps to READ_DTC_INFORMATION; an unknown id gives
         * null.
         */
        fun fromPositiveResponse(sid: Int): UdsService? =
            entries.firstOrNull { it.positiveResponseSid == sid }
    }
}
