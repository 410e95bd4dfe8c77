package zenvolor.diagnostic

import com.welrivex.dashobd.diagnostics.ProbeCause

/**
 * Maps one observed normalized cause to the name of its matching catalog.
 *
 * VEHICLE and ADAPTER map to their catalog names; OK and APP have no catalog
 * relationship.
 */
object RepeatableModuleConfirmation {
    /**
     * Exhaustive when: adding a ProbeCause value fails compilation until it is mapped here.
     */
    fun causeToCatalog(cause: ProbeCause): String? = when (cause) {
        ProbeCause.VEHICLE -> "VEHICLE"
        ProbeCause.ADAPTER -> "ADAPTER"
        ProbeCause.OK, ProbeCause.APP -> null
    }
}
