/*
 * Lists a module's final states, from identified through not installed, unavailable, denied or
 * failed.
 */
package zenvolor.scanner

enum class ModuleTerminalStatus {
    IDENTIFIED,
    READABLE_WITH_LIMITS,
    NOT_INSTALLED,
    UNAVAILABLE,
    DENIED,
    FAILED,
}
