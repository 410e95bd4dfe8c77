package zenvolor.scanner

import com.welrivex.dashobd.layers.DispatchLedgerSnapshot
import com.welrivex.dashobd.layers.ModuleOperationExecution

private fun DispatchLedgerSnapshot.cancelledDispatchState(): CancelledDispatchState =
    if (cancellationEvidence.any { it.execution == ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS }) {
        CancelledDispatchState.CANCELLED_DISPATCH_AMBIGUOUS
    } else {
        CancelledDispatchState.CANCELLED_BEFORE_SEND
    }
