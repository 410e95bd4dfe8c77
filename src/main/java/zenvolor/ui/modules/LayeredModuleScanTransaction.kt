package zenvolor.ui.modules

import com.welrivex.dashobd.layers.BoundPhysicalDispatchRequests
import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionLedger

/**
 * Package-internal entry point. Passes request, ledger and bound dispatch requests unchanged to
 * executeWithAdmission.
 */
internal suspend fun LayeredModuleScanTransaction.executeAdmitted(
    request: LayeredModuleScanTransaction.Request,
    ledger: PhysicalDispatchAdmissionLedger,
    boundPhysicalDispatchRequests: BoundPhysicalDispatchRequests
): LayeredModuleScanTransaction.Result {
    return executeWithAdmission(request, ledger, boundPhysicalDispatchRequests)
}
