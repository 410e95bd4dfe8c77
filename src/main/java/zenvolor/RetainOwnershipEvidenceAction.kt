/*
 * Wraps one borrow so each authorization passed in is handed to it for retaining as ownership
 * evidence.
 */
package zenvolor

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

import zenvolor.bt.ActiveDiagnosticBorrow

internal class RetainOwnershipEvidenceAction(
    private val borrow: ActiveDiagnosticBorrow
) : (PhysicalWriteAuthorization) -> Unit {
    override fun invoke(authorization: PhysicalWriteAuthorization) {
        borrow.retainOwnershipEvidenceAuthorization(authorization)
    }
}
