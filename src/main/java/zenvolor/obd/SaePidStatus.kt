/*
 * Immutable status record holding four flags and two counters that default to zero.
 */
package zenvolor.obd

data class SaePidStatus(
    val advertised: Boolean,
    val observed: Boolean,
    val contradiction: Boolean,
    val transientTimeout: Boolean,
    val noDataConfirmations: Int = 0,
    val rejectedRecordCount: Int = 0,
)
