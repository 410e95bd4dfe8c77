package zenvolor.obd

/** Why the connect-time handshake could not establish a working protocol. */
enum class HandshakeFailure {
    /** The adapter itself never answered. */
    ADAPTER_UNRESPONSIVE,

    /** The adapter answers but the vehicle does not respond at all; the ignition is probably off. */
    IGNITION_OFF_SUSPECTED,

    /** No ECU produced a matching reply. */
    NO_ECU_RESPONSE,
}
