package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.diagnostics.DiagnosticCommand
import com.welrivex.dashobd.diagnostics.DiagnosticResponse
import com.welrivex.dashobd.diagnostics.DiagnosticSession

import zenvolor.entitlement.CommercialAdmission

import kotlin.jvm.internal.Ref

// A denied manual mileage read marks the denial and sends no command.
// Without a session the read goes through the on-demand transaction;
// otherwise the command runs on the session and only a successful
// response yields its raw text.
internal class MileageReader(
    private val model: ServiceFunctionsViewModel,
    private val admission: CommercialAdmission?,
    private val denied: Ref.BooleanRef,
    private val session: DiagnosticSession?,
    private val onDemandTransact: suspend (String) -> String?,
) {
    suspend operator fun invoke(commandIdText: String): String? {
        // Checked before the session branch, so a denial also blocks the on-demand transaction and
        // leaves the denied flag set for the caller.
        if (model.manualReadDenial(admission) != null) {
            denied.element = true
            return null
        }
        val active = session
            ?: return onDemandTransact(commandIdText)
        // A thrown failure from execute becomes null, the same as any non-success response.
        val response = runCatching {
            active.execute(
                DiagnosticCommand(
                    commandIdText,
                    "Read mileage",
                ),
            )
        }.getOrNull()
        return when (response) {
            is DiagnosticResponse.Success -> response.rawResponse
            else -> null
        }
    }
}
