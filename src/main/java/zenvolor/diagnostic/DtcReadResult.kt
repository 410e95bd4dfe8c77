/*
 * Wraps a DTC read as either parsed codes with MIL state or an error message.
 */
package zenvolor.diagnostic

/**
 * Result of reading DTCs.
 */
sealed class DtcReadResult {
    data class Success(
        val dtcs: List<DtcRecord>,
        val milOn: Boolean = false
    ) : DtcReadResult()

    data class Error(val message: String) : DtcReadResult()
}
