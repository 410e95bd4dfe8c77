/*
 * Adapts the active diagnostic borrow into a one-argument function that hands each physical write
 * authorization to the borrow to retain as ownership evidence.
 */
package zenvolor

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import zenvolor.bt.ActiveDiagnosticBorrow

internal class ScanContextRetainAuthorization(
    private val borrow: ActiveDiagnosticBorrow
) : (PhysicalWriteAuthorization) -> Unit {
    override fun invoke(authorization: PhysicalWriteAuthorization) {
        borrow.retainOwnershipEvidenceAuthorization(authorization)
    }
}
