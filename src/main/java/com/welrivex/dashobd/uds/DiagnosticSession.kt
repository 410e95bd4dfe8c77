package com.welrivex.dashobd.uds

/** Standard UDS diagnostic session types. */
enum class DiagnosticSession(val id: Int) {
    /**
     * Ids are the standard UDS session-type values, each fitting in one byte.
     */
    DEFAULT(0x01),
    PROGRAMMING(0x02),
    EXTENDED(0x03),
    SAFETY_SYSTEM(0x04),
}
