package zenvolor.bt

import zenvolor.db.UnsupportedSensorRepository

/** Segna come NO DATA i sensori da persistere e ripristina quelli da riaprire. */
internal suspend fun persistAndRestoreUnsupported(
    toPersist: Set<String>,
    toRestore: Set<String>,
    repo: UnsupportedSensorRepository,
    key: String
) {
    // Marking runs first, so an id in both sets is restored last.
    for (id in toPersist) repo.markNoData(key, id)
    for (id in toRestore) repo.restore(key, id)
}
