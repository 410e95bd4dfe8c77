package zenvolor.scanner

/**
 * One authoritative generation with its read-only current and historical publications.
 *
 * Advancing the generation clears [current] and keeps the last publication in [historical].
 */
data class InstalledModulePublicationSnapshot(
    val authoritativeGeneration: Long,
    val current: InstalledModulePublicationState?,
    val historical: InstalledModulePublicationState?,
)
