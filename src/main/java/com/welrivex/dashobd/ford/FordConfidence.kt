/*
 * Parses a confidence token case-insensitively; null or unmatched tokens yield LOW.
 */
package com.welrivex.dashobd.ford

enum class FordConfidence {
    HIGH,
    MEDIUM,
    LOW;

    companion object {
        fun fromTokenOrLow(token: String?): FordConfidence =
            entries.firstOrNull { it.name.equals(token, ignoreCase = true) } ?: LOW
    }
}
