/*
 * Builds a canonical Mode 01 request by removing whitespace and hyphens and upper-casing with the
 * US locale, then requiring exactly four hex characters that start with "01". For example, "01 0c"
 * becomes "010C". Because the constructor is private, every instance holds canonical text.
 */
package zenvolor.obd

import java.util.Locale

/**
 * Request bytes for one Mode 01 PID.
 */
@JvmInline
value class PidCommand private constructor(val canonical: String) {
    override fun toString(): String = canonical

    companion object {
        fun from(raw: String): PidCommand {
            val canonical = raw
                .filterNot { it.isWhitespace() || it == '-' }
                .uppercase(Locale.US)
            require(CanonicalPattern.matches(canonical)) {
                "PID command must contain exactly four hexadecimal characters"
            }
            require(canonical.startsWith("01")) {
                "PID command must use Mode 01"
            }
            return PidCommand(canonical)
        }

        private val CanonicalPattern = Regex("[0-9A-F]{4}")
    }
}
