package zenvolor.diagnostic.layers

/**
 * Tells the BMW unavailable registration which transport it belongs to.
 */
internal enum class Task11ModuleScanTransportKind {
    ELM,
    NATIVE,
}
