package zenvolor.bt

/**
 * Fixed, conservative polling capacity budgets for single or non-CAN links and for confirmed CAN
 * or native links.
 */
object ConservativePollingBudget {
    val singleOrNonCan: PollingCapacityBudget = PollingCapacityBudget(
        4.0,
        4.0,
        1,
        0.5,
        750L,
    )

    /**
     * Differs from singleOrNonCan only in the second (12.0 vs 4.0) and third (3 vs 1) arguments.
     */
    val confirmedCanOrNative: PollingCapacityBudget = PollingCapacityBudget(
        4.0,
        12.0,
        3,
        0.5,
        750L,
    )
}
