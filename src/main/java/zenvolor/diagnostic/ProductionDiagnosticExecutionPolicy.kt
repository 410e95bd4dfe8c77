/*
 * Holds one process-wide diagnostic execution mode, which starts as LIVE_AUTHORIZED, and derives
 * the current SmokePolicy from whichever mode was last selected.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.layers.DiagnosticExecutionMode
import com.welrivex.dashobd.layers.SmokePolicy
import com.welrivex.dashobd.layers.commandPolicy

object ProductionDiagnosticExecutionPolicy {
    /**
     * Volatile so that a mode set through select on one thread is seen by later reads on other
     * threads.
     */
    @Volatile
    private var selectedMode: DiagnosticExecutionMode = DiagnosticExecutionMode.LIVE_AUTHORIZED

    fun select(mode: DiagnosticExecutionMode) {
        selectedMode = mode
    }

    fun selectedMode(): DiagnosticExecutionMode = selectedMode

    fun currentPolicy(): SmokePolicy = selectedMode.commandPolicy()
}
