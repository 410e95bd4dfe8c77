package com.welrivex.dashobd.protocol

/**
 * Diagnostic protocol families. [UNKNOWN] is the fallback.
 */
enum class DiagnosticProtocolFamily {
    CLASSIC_OBD2,
    EOBD,
    JOBD,
    OBD_ON_UDS,
    UDS,
    WWH_OBD,
    J1939,
    J1708,
    K_LINE,
    KWP2000,
    CAN,
    CAN_FD,
    DOIP,
    J2534,
    OEM_SPECIFIC,
    /**
     * ProtocolMapping.family returns this for any ELM number outside 1..10.
     */
    UNKNOWN,
}
