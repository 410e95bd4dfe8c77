package zenvolor.diagnostic

/** Describes what a clear would change. */
sealed interface ModuleClearMutationDescription {
    /**
     * Known names the module and route the clear uses, with a readable summary.
     */
    data class Known(
        val route: ModuleClearRoute,
        val moduleId: String,
        val summary: String,
    ) : ModuleClearMutationDescription

    /** No description of the change is available. */
    data object Unknown : ModuleClearMutationDescription
}
