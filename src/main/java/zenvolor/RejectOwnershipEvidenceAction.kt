/*
 * Wraps one borrow so callers can reject its ownership evidence.
 */
package zenvolor

import zenvolor.bt.ActiveDiagnosticBorrow

internal class RejectOwnershipEvidenceAction(
    private val borrow: ActiveDiagnosticBorrow
) : () -> Unit {
    override fun invoke() {
        borrow.rejectOwnershipEvidence()
    }
}
