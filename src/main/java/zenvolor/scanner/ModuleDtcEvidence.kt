/*
 * Holds one DTC as three strings: its code, source and decoded text.
 */
package zenvolor.scanner

data class ModuleDtcEvidence(
    val code: String,
    val source: String,
    val decoded: String
)
