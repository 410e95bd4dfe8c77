package zenvolor.diagnostic

/** Result of one clear transaction. */
sealed interface ModuleClearResult {
    /** The module was cleared. */
    data object Cleared : ModuleClearResult

    /** The module still reports [remainingCodes] after the clear. */
    data class NotCleared(val remainingCodes: List<String>) : ModuleClearResult
}
