package zenvolor.bt

/**
 * Moves from OWNED or UNRESOLVED to RELEASING, then to RELEASED or UNRESOLVED.
 */
enum class ResourceReleaseState {
    /** Owned and not currently being closed. */
    OWNED,
    /** A close attempt is in progress; a concurrent close fails. */
    RELEASING,
    /** The close action completed successfully. Later closes are no-ops. */
    RELEASED,
    /** The close action failed; close may be attempted again if retries are allowed. */
    UNRESOLVED
}
