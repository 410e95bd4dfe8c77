package zenvolor.telemetry

/**
 * @return newest-first session list of at most 20 entries; when trimming, the oldest
 * session not referenced by any source is evicted first, otherwise the oldest one.
 */
fun retainRecentTelemetrySessions(
    newSession: String,
    previous: List<String>,
    sources: List<RepairSourceHandle>,
): List<String> {
    // Sessions named by any repair source, as either id, are evicted last.
    val protected = sources.flatMap { listOfNotNull(it.sessionId, it.episodeSessionId) }.toSet()
    // distinct() keeps the first occurrence, so re-adding a known session moves it to the front
    // without duplicating it.
    val candidate = (listOf(newSession) + previous).distinct().toMutableList()
    while (candidate.size > 20) {
        // Example: with 21 entries and only the last one protected, the newest-but-last
        // unprotected entry is removed; if all are protected, the oldest goes.
        val evict = candidate.indexOfLast { it !in protected }.takeIf { it >= 0 } ?: candidate.lastIndex
        candidate.removeAt(evict)
    }
    return candidate
}
