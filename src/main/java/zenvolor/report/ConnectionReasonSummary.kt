package zenvolor.report

import zenvolor.diagnostic.DiagnosticEvidenceEvent
import zenvolor.diagnostic.DiagnosticEvidenceOutcome
import zenvolor.diagnostic.DiagnosticEvidencePhase

/** Phases that belong to the connection lifecycle. */
private val ConnectionPhases = setOf(
    DiagnosticEvidencePhase.DISCOVERY,
    DiagnosticEvidencePhase.SOCKET,
    DiagnosticEvidencePhase.INIT,
    DiagnosticEvidencePhase.PROTOCOL,
    DiagnosticEvidencePhase.HANDSHAKE,
    DiagnosticEvidencePhase.DISCONNECT,
)

/**
 * Describes the most recent connection-lifecycle event, or "not attempted" when there is none.
 */
fun terminalConnectionReason(events: List<DiagnosticEvidenceEvent>): String =
    events.findLast { it.phase in ConnectionPhases }?.let { e ->
        if (e.outcome == DiagnosticEvidenceOutcome.SUCCESS) {
            "healthy (${e.phase})"
        } else {
            "${e.phase}/${e.outcome}${e.recommendedAction?.let { " action=$it" } ?: ""}${e.userMessage?.let { " — $it" } ?: ""}"
        }
    } ?: "not attempted"
