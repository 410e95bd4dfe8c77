package zenvolor.vehicle

/**
 * Access to identity integrity events.
 */
interface IdentityIntegrityEventDao {

    /** Get all integrity events. */
    suspend fun getAll(): List<IdentityIntegrityEvent>

    /** Get unresolved events only. */
    suspend fun getUnresolved(): List<IdentityIntegrityEvent>

    /** Insert an integrity event. */
    suspend fun insert(event: IdentityIntegrityEvent)
}
