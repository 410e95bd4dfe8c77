package zenvolor.ediabas.host

/**
 * Transport modes accepted for an EDIABAS host session.
 */
enum class EdiabasProvenTransport {
    /**
     * Sent across IPC by name, so renaming a constant breaks matching.
     */
    BMW_DCAN,
    KLINE,
    BMW_FAST,
    DS2,
    ENET,
    VAG_KWP1281,
    VAG_KWP2000,
    VAG_TP20,
}
