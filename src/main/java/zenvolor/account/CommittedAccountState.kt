/*
 * Keeps the current AccountState, exposes it as a StateFlow, and runs registered observers around
 * each commit. A write runs every before hook and swaps current under lock, then publishes to the
 * flow and runs after hooks outside lock but still under commitLock. Registration replays
 * before(current, current) and after() so a new observer starts in sync.
 */
package zenvolor.account

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the committed account state.
 *
 * Commit observers receive the current and next state under the lock before a
 * commit, and are notified again after the next state has been published.
 */
internal class CommittedAccountState(initial: AccountState) {
    private data class Observer(
        val before: (AccountState, AccountState) -> Unit,
        val after: () -> Unit,
    )

    private val lock = Any()
    /**
     * Held across a whole commit or registration, after hooks included, so these never interleave;
     * lock is only ever taken inside it.
     */
    private val commitLock = Any()
    private var current = initial
    private val publication = MutableStateFlow(initial)
    private val observers = mutableListOf<Observer>()

    val state: StateFlow<AccountState> = object : StateFlow<AccountState>,
        AccountStateCommitSource {
        override val value: AccountState
            get() = synchronized(lock) { current }

        override fun <T> withCurrentState(read: (AccountState) -> T): T = synchronized(lock) {
            read(current)
        }

        override fun observeCommits(
            beforeCommit: (AccountState, AccountState) -> Unit,
            afterCommit: () -> Unit,
        ): AutoCloseable = synchronized(commitLock) {
            val observer = Observer(beforeCommit, afterCommit)
            synchronized(lock) {
                beforeCommit(current, current)
                observers.add(observer)
            }
            afterCommit()
            AutoCloseable {
                synchronized(commitLock) {
                    synchronized(lock) {
                        observers.remove(observer)
                    }
                }
            }
        }

        override suspend fun collect(collector: FlowCollector<AccountState>): Nothing =
            publication.collect(collector)

        override val replayCache: List<AccountState>
            get() = publication.replayCache
    }

    var value: AccountState
        get() = synchronized(lock) { current }
        set(next) {
            synchronized(commitLock) {
                val observersAtCommit = synchronized(lock) {
                    val registered = observers.toList()
                    // A throwing before hook aborts the commit, leaving current and the flow
                    // unchanged; readers wait on lock until every hook returns.
                    registered.forEach { observer -> observer.before(current, next) }
                    current = next
                    registered
                }
                // MutableStateFlow skips values equal to the previous one, so committing an equal
                // state is not re-emitted to collectors.
                publication.value = next
                observersAtCommit.forEach { observer -> observer.after() }
            }
        }
}
