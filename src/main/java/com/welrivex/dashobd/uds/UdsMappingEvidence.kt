package com.welrivex.dashobd.uds

/** Evidence about whether an ECU supports a diagnostic mapping. */
enum class UdsMappingEvidence {
    /** No supported-service evidence exists for this mapping. */
    NONE,

    /** The ECU reported the diagnostic service as unsupported. */
    UNSUPPORTED,

    /** The ECU denied the selected operation. */
    DENIED_BY_ECU,
}
