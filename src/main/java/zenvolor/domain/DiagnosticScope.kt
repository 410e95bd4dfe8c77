/*
 * Selects how far a scan reaches: engine and emissions, advanced modules, or everything readable.
 */
package zenvolor.domain

enum class DiagnosticScope {
    ENGINE_EMISSIONS,
    ADVANCED_MODULES,
    ALL_SUPPORTED_READABLE
}
