/*
 * Executes a service function's steps against the session's adapter and reports everything through
 * one event callback. Each step yields either a failure string or null, and null moves on to the
 * next step. One text check judges the adapter replies, covering ELM error words, empty replies
 * and 0x7F negative responses. A UDS step can also require its expected positive response.
 */
package com.welrivex.dashobd.servicefunctions

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import kotlinx.coroutines.delay

/**
 * Runs the steps of one [ServiceFunction] in order on [session], reporting progress as [Event]s.
 * [beforeDispatch] is asked before every step that writes to the vehicle; a non-null answer is the
 * reason the run stops there. The first failing step ends the run with [Event.Failed].
 */
class ServiceFunctionStepRunner(private val session: DiagnosticSession?) {

    sealed interface Event {
        data class Log(val message: String) : Event
        data class WaitingForUser(val message: String) : Event
        data object Done : Event
        data class Failed(val reason: String) : Event
    }

    suspend fun run(
        function: ServiceFunction,
        onEvent: (Event) -> Unit,
        acknowledge: suspend () -> Unit = {},
        beforeDispatch: suspend () -> String? = { null },
    ) {
        // With no session nothing is sent; onEvent returns Unit, so return onEvent(...) both
        // reports the failure and exits.
        val session = session ?: return onEvent(Event.Failed("No diagnostic session"))
        for ((index, step) in function.steps.withIndex()) {
            val label = "Step ${index + 1}"
            if (step.writesToVehicle()) {
                // Only SendObd and SendUds are gated, so a CheckLiveValue step still sends its
                // mode 01 request without asking.
                beforeDispatch()?.let { return onEvent(Event.Failed(it)) }
            }
            val failure: String? = when (step) {
                is ServiceFunctionStep.SendObd -> {
                    val reply = session.adapter.transact(step.command, STEP_TIMEOUT_MS)
                    onEvent(Event.Log("$label ${step.command}: ${reply.trim()}"))
                    if (reply.isNegativeOrEmpty()) "$label: no positive response to ${step.command}" else null
                }
                is ServiceFunctionStep.SendUds -> {
                    val reply = session.adapter.transact(step.request, STEP_TIMEOUT_MS)
                    onEvent(Event.Log("$label ${step.request}: ${reply.trim()}"))
                    val expected = step.expectedPositiveResponse?.compactHex()
                    when {
                        reply.isNegativeOrEmpty() -> "$label: no positive response to ${step.request}"
                        // Both sides are upper-cased and stripped of spaces and other separators,
                        // so expected "62 f1 90" matches a reply "62F19001" anywhere in its text.
                        expected != null && !reply.compactHex().contains(expected) ->
                            "$label: expected $expected, got ${reply.trim()}"
                        else -> null
                    }
                }
                is ServiceFunctionStep.Wait -> {
                    onEvent(Event.Log("$label: waiting ${step.durationMs} ms"))
                    delay(step.durationMs)
                    null
                }
                is ServiceFunctionStep.CheckLiveValue -> {
                    // The PID is appended to service 01, so PID "0C" sends "010C". The reply is
                    // only checked for being negative or empty.
                    val reply = session.adapter.transact("01${step.pid}", STEP_TIMEOUT_MS)
                    onEvent(Event.Log("$label PID ${step.pid} (${step.condition}): ${reply.trim()}"))
                    if (reply.isNegativeOrEmpty()) "$label: PID ${step.pid} did not answer" else null
                }
                is ServiceFunctionStep.RequireUserAction -> {
                    onEvent(Event.WaitingForUser(step.message))
                    // The run suspends here until acknowledge returns; the default returns at
                    // once.
                    acknowledge()
                    null
                }
                is ServiceFunctionStep.ReadDtcs -> {
                    // Reading DTCs never fails the run; an empty list is logged as "none".
                    val codes = session.readConfirmedDtcs()
                    onEvent(Event.Log("$label DTCs: ${if (codes.isEmpty()) "none" else codes.joinToString()}"))
                    null
                }
            }
            if (failure != null) return onEvent(Event.Failed(failure))
        }
        onEvent(Event.Done)
    }

    private fun ServiceFunctionStep.writesToVehicle(): Boolean =
        this is ServiceFunctionStep.SendObd || this is ServiceFunctionStep.SendUds

    private fun String.compactHex(): String = uppercase().filter { it.isLetterOrDigit() }

    // ELM text replies (NO DATA, ?, ERROR...) and UDS/OBD negative responses (7F) are failures.
    private fun String.isNegativeOrEmpty(): Boolean {
        val text = replace(">", "").trim().uppercase()
        // Example: "7F 31 22>" loses the prompt, compacts to "7F3122" and counts as negative. Any
        // text containing ERROR also fails, whatever surrounds it.
        return text.isEmpty() || text == "?" || text.contains("NO DATA") || text.contains("ERROR") ||
            text.contains("UNABLE TO CONNECT") || text.compactHex().startsWith("7F")
    }

    private companion object {
        const val STEP_TIMEOUT_MS = 3_000L
    }
}
