package zenvolor.bt

import zenvolor.obd.AtInitResult
import zenvolor.obd.AtInitSequence
import zenvolor.obd.ObdTransport
import kotlin.jvm.internal.Ref

// Runs the AT initialization sequence. Rejected optional commands are collected, the reported
// vehicle identity is captured, and each step is forwarded to trackedOnStep.
internal class StartSessionInitResult(
    private val newTransport: ObdTransport,
    private val knownQuirks: AdapterQuirks,
    private val rejectedOptionalCommands: MutableList<String>,
    private val capturedIdentity: Ref.ObjectRef<String?>,
    private val trackedOnStep: (String) -> Unit,
) {
    operator fun invoke(): AtInitResult {
        // The fallback comes from knownQuirks. Each rejected line is appended to the shared list,
        // duplicates included, and each reported identity overwrites capturedIdentity, so the last
        // wins.
        return AtInitSequence.run(
            newTransport,
            emptyList(),
            initTolerantFallback(knownQuirks),
            { line -> rejectedOptionalCommands.add(line) },
            { capturedIdentity.element = it },
            trackedOnStep
        )
    }
}
