package zenvolor.telemetry

data class RepairEvidence(
    val episodes: List<RepairEpisode>,
    val repairSources: List<CanonicalRepairSource>,
    val scans: List<RepairScanEvidence>
) {
    /**
     * Scans for the same vehicle and episode that come after the single source matching [handle]:
     * within the source's session by elapsed time, in other sessions by acceptance time.
     */
    fun laterScansFor(handle: RepairSourceHandle): List<RepairScanEvidence> {
        // Zero or several matching sources give no later scans, so an ambiguous handle never picks
        // one arbitrarily.
        val source = repairSources.singleOrNull { candidate ->
            candidate.sessionId == handle.sessionId &&
                candidate.sourceEventId == handle.sourceEventId &&
                candidate.vehicleInstanceId == handle.vehicleInstanceId &&
                candidate.componentId == handle.componentId &&
                candidate.actionId == handle.actionId
        } ?: return emptyList()
        return scans.filter { scan ->
            scan.vehicleInstanceId == source.vehicleInstanceId &&
                handle.episodeId in scan.matchingEpisodeIds &&
                if (scan.sessionId == source.sessionId) {
                    // Strictly later: a scan at the same elapsed time as the source is excluded.
                    scan.elapsedMs > source.elapsedMs
                } else {
                    // If either acceptedAt fails to parse, the scan is dropped instead of
                    // throwing.
                    runCatching { java.time.Instant.parse(scan.acceptedAt) > java.time.Instant.parse(source.acceptedAt) }
                        .getOrDefault(false)
                }
        }.sortedWith(compareBy({ it.acceptedAt }, { it.sessionId }, { it.elapsedMs }, { it.eventId }))
    }
}
