package zenvolor.obd

/**
 * Ordered commit gate for Mode 01 responder-evidence publication.
 *
 * An immediate gate applies each recorded mutation at once; a deferred gate buffers
 * mutations and applies them in order on the first [commit].
 */
class Mode01EvidenceCommit private constructor(private val deferred: Boolean) {
    private val mutations = mutableListOf<() -> Unit>()
    /**
     * An immediate gate starts out committed, so commit() does nothing for it.
     */
    private var committed = !deferred

    internal fun record(mutation: () -> Unit) {
        if (!deferred) {
            mutation()
            return
        }
        synchronized(this) {
            check(!committed) { "Mode 01 response evidence is already committed" }
            mutations += mutation
        }
    }

    fun commit() {
        // Pending mutations are taken and cleared under the lock but run outside it; committed is
        // set first, so a repeat commit returns without rerunning them.
        val pending = synchronized(this) {
            if (committed) return
            committed = true
            mutations.toList().also { mutations.clear() }
        }
        pending.forEach { it() }
    }

    companion object {
        internal fun immediate(): Mode01EvidenceCommit = Mode01EvidenceCommit(false)
        internal fun deferred(): Mode01EvidenceCommit = Mode01EvidenceCommit(true)
    }
}
