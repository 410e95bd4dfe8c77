/*
 * Saves a built report package through the repository on the IO dispatcher and publishes progress
 * as a state flow that moves from Idle to Submitting to Success or Error. Callers may pass their
 * own package-building lambda, and any exception from building or saving ends in Error.
 */
package zenvolor.report

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ReportIssueController(private val builder: ReportPackageBuilder, private val repository: ReportIssueRepository) {
private val _submitState = MutableStateFlow<SubmitState>(SubmitState.Idle)
val submitState: StateFlow<SubmitState> = _submitState
suspend fun submit(
issueType: IssueType,
userDescription: String,
includesDiagnosticPackage: Boolean = true,
buildContext: (ReportPackageBuilder) -> ReportIssuePackage =
{ it.build(issueType, userDescription, includesDiagnosticPackage) }
): SubmitState = withContext(Dispatchers.IO) {
_submitState.value = SubmitState.Submitting
val outcome = runCatching { repository.saveLocally(buildContext(builder)) }
    .fold(
        onSuccess = { SubmitState.Success(LOCAL_SAVED_MESSAGE) },
        onFailure = { error ->
            val reference = UUID.randomUUID().toString().take(12)
            runCatching {
                DiagnosticEventLog.record(
                    "report_save_failure",
                    "Local report save failed. Reference $reference",
                    error::class.simpleName
                )
            }
            SubmitState.Error("Report could not be saved locally. Reference $reference.")
        }
    )
_submitState.value = outcome
outcome
}
companion object {
const val LOCAL_SAVED_MESSAGE = "Report saved locally."
const val PRIVACY_NOTICE = "ZenvoLor creates a ZIP you choose where to send. It can include app/device build details, recent connection errors, sensor data, and crash traces.\nPersonal phone data such as contacts, messages, photos, call logs, microphone, camera, and installed apps are never included."
}
}
