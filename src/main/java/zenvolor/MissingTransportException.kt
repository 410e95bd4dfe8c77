package zenvolor

import zenvolor.bt.AdapterConnectionException
import zenvolor.bt.ProbeRecommendedAction
import zenvolor.bt.ProbeResult
import zenvolor.bt.ProbeStage

/** Failure for a candidate whose transport id names no registered adapter transport. */
internal fun missingTransportException(transportId: String): AdapterConnectionException =
    AdapterConnectionException(
        ProbeResult.failure(
            stage = ProbeStage.DISCOVERY,
            userMessage = "This adapter's connection type is not available. Choose the adapter again.",
            technicalMessage = "No adapter transport registered for id '$transportId'",
            retryable = false,
            recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER,
        ),
    )
