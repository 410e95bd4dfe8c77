/*
 * Distinguishes the ELM and native transports when tagging module discovery registrations.
 */
package zenvolor.diagnostic.layers

internal enum class ModuleScanTransportKind {
    ELM,
    NATIVE,
}
