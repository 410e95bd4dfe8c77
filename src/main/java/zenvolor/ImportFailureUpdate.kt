/*
 * Updates Compose state after an EDIABAS corpus operation: it sets or clears the failure detail,
 * then increments a revision counter on every call.
 */
package zenvolor

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import zenvolor.ediabas.data.EdiabasCorpusOperationResult

internal suspend fun applyImportFailureUpdate(
    result: EdiabasCorpusOperationResult?,
    bmwEdiabasImportFailedDetail: MutableState<String?>,
    bmwEdiabasStateRevision: MutableIntState,
) {
    bmwEdiabasImportFailedDetail.value = if (result != null && result.succeeded) {
        null
    } else {
        // Both a null result and a failed result without state detail fall back to the generic
        // message.
        result?.state?.detail ?: "Unable to read the selected data."
    }
    bmwEdiabasStateRevision.intValue = bmwEdiabasStateRevision.intValue + 1
}
