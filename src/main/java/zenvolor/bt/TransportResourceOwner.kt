/*
 * Tracks the closeable resources and workers a scope still owns, so callers can tell when it has
 * settled. Resources enter by register, move by transfer and leave by handoff or release, while
 * workers add and remove themselves. All of this bookkeeping is guarded by the resources monitor.
 * The owner is published per thread through a thread-local, which onWorker or the context element
 * sets.
 */
package zenvolor.bt

import java.util.Collections
import java.util.IdentityHashMap
import kotlinx.coroutines.ThreadContextElement
import kotlinx.coroutines.asContextElement

/**
 * 所有権の受け渡し:
 * - 各リソースはclose後のみ元の所有者スコープから解放
 */
class TransportResourceOwner(
    private val onChanged: () -> Unit = {},
) {
    data class Observation(
        val factoryExited: Boolean,
        val retainedResources: List<AutoCloseable>,
        val workers: List<TransportWorker.Observation>,
    )

    @Volatile var factoryExited = false
        private set

    // Identity-keyed, so two resources that are equal by equals are still tracked separately.
    private val resources = IdentityHashMap<AutoCloseable, Unit>()
    private val workers = Collections.newSetFromMap(IdentityHashMap<TransportWorker<*>, Boolean>())

    fun context(): ThreadContextElement<TransportResourceOwner?> = current.asContextElement(this)

    fun register(resource: AutoCloseable) {
        synchronized(resources) {
            resources[resource] = Unit
        }
    }

    // Swaps one owned resource for another in a single locked step; it throws if from was never
    // registered or has already left, and then to is not recorded.
    fun transfer(from: AutoCloseable, to: AutoCloseable) {
        synchronized(resources) {
            if (resources.remove(from) == null) {
                throw IllegalStateException("Missing acquisition ownership")
            }
            resources[to] = Unit
        }
    }

    /** 呼び出し元のOwner以外へのClose所有権の移譲 */
    fun handoff(resource: AutoCloseable) {
        synchronized(resources) { resources.remove(resource) }
    }

    fun finished() {
        factoryExited = true
        onChanged()
    }

    fun unresolved(): Boolean {
        if (!factoryExited) return true
        synchronized(resources) {
            return resources.isNotEmpty() || workers.isNotEmpty()
        }
    }

    fun hasUnfinishedWorkers(): Boolean = synchronized(resources) { workers.isNotEmpty() }

    fun hasRetainedResourcesOrWorkers(): Boolean =
        synchronized(resources) { resources.isNotEmpty() || workers.isNotEmpty() }

    internal fun observation(): Observation = synchronized(resources) {
        Observation(factoryExited, resources.keys.toList(), workers.map(TransportWorker<*>::observation))
    }

    fun workerStarted(worker: TransportWorker<*>) {
        synchronized(resources) { workers.add(worker) }
    }

    fun workerFinished(worker: TransportWorker<*>) {
        synchronized(resources) { workers.remove(worker) }
        onChanged()
    }

    fun <T> onWorker(block: () -> T): T {
        val previous = current.get()
        current.set(this)
        try {
            return block()
        } finally {
            current.set(previous)
        }
    }

    // Closes first and drops ownership only if close succeeds; a failure is rethrown wrapped in
    // TransportCleanupException, and the resource stays registered.
    fun release(resource: AutoCloseable) {
        runCatching {
            resource.close()
            handoff(resource)
        }.onFailure { throw TransportCleanupException(this, it) }
    }

    fun closeRemaining() {
        // Keys are copied under the lock because release edits the map; each failure is swallowed
        // so the rest still get closed.
        synchronized(resources) { resources.keys.toList() }.forEach {
            runCatching { release(it) }
        }
    }

    companion object {
        private val current = ThreadLocal<TransportResourceOwner?>()
        fun currentOrNull(): TransportResourceOwner? = current.get()
        /**
         * A new owner made here is marked finished at once, so it reports unresolved only while it
         * holds resources or workers.
         */
        fun currentOrNew(): TransportResourceOwner =
            current.get() ?: TransportResourceOwner().also(TransportResourceOwner::finished)
    }
}
