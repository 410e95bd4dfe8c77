/*
 * Confidence levels for an adapter candidate; UNKNOWN is the AdapterCandidate default.
 */
package zenvolor.bt

enum class AdapterConfidence {
    HIGH,
    MEDIUM,
    LOW,
    UNKNOWN,
}
