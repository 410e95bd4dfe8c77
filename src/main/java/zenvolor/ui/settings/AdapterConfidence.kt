/*
 * Confidence levels for an adapter candidate, declared from HIGH down; candidates default to
 * UNKNOWN.
 */
package zenvolor.ui.settings

enum class AdapterConfidence {
    HIGH,
    MEDIUM,
    LOW,
    UNKNOWN,
}
