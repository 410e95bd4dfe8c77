/*
 * Data-class key pairing an identifier with an optional source ECU, where equality and hashing
 * compare both.
 */
package zenvolor.obd

data class SaePidEvidenceKey(
    val identifier: Int,
    val sourceEcu: String?,
)
