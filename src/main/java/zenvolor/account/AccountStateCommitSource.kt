package zenvolor.account

/**
 * Gives read access to the current account state and lets callers hook
 * into state commits.
 */
interface AccountStateCommitSource {
    fun <T> withCurrentState(read: (AccountState) -> T): T
    /**
     * beforeCommit sees both the old and new state; afterCommit gets no arguments.
     */
    fun observeCommits(
        beforeCommit: (old: AccountState, new: AccountState) -> Unit,
        afterCommit: () -> Unit,
    ): AutoCloseable
}
