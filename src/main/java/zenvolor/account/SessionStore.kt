package zenvolor.account

/**
 * Persists the account-mode session token. It is secret, so implementations store it securely.
 */
interface SessionStore {
    /** The stored token, or `null` when no session is persisted. */
    suspend fun read(): String?
    suspend fun write(token: String)
    /**
     * After clear, read is expected to return null.
     */
    suspend fun clear()
}
