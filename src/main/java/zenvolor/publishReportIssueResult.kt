/*
 * Stores a report-issue message in the observable result state.
 */
package zenvolor

import androidx.compose.runtime.MutableState

fun publishReportIssueResult(
    reportIssueResult: MutableState<String?>,
    message: String,
) {
    reportIssueResult.value = message
}
