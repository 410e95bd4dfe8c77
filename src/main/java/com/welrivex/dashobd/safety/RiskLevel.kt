package com.welrivex.dashobd.safety

/**
 * Operation risk classification.
 */
enum class RiskLevel {
    /**
     * Ordinals follow declaration order, from LOW at 0 to BLOCKED at 3.
     */
    LOW,

    MEDIUM,

    HIGH,

    BLOCKED,
}
