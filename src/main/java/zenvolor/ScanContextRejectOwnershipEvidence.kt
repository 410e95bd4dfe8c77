/*
 * Lets callers reject ownership evidence on the active diagnostic borrow through a plain function.
 */
package zenvolor

import zenvolor.bt.ActiveDiagnosticBorrow

internal class ScanContextRejectOwnershipEvidence(
    private val borrow: ActiveDiagnosticBorrow
) : () -> Unit {
    override fun invoke() {
        borrow.rejectOwnershipEvidence()
    }
}
