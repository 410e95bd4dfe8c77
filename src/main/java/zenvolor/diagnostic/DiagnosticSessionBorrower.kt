package zenvolor.diagnostic

import zenvolor.bt.BorrowResult

/**
 * Lets diagnostic logic run on a borrowed session with exclusive access.
 */
interface DiagnosticSessionBorrower<Session : Any> {
    /**
     * The session is borrowed only while block runs and must not be kept after it returns.
     */
    suspend fun <T> withExclusiveSession(block: suspend (Session) -> T): BorrowResult<T>
}
