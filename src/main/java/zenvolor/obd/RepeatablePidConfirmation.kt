/*
 * Returns the PIDs to persist that this session has not yet confirmed, or an empty set when
 * persisting is off.
 */
package zenvolor.obd

object RepeatablePidConfirmation {
    fun newConfirmations(
        toPersist: Set<String>,
        alreadyConfirmedThisSession: Set<String>,
        persistUnsupportedThisSession: Boolean,
    ): Set<String> =
        if (!persistUnsupportedThisSession) emptySet() else toPersist - alreadyConfirmedThisSession
}
