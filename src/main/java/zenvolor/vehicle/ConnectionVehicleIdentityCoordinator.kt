/*
 * Watches the stream of connection identity sources, maps each non-null source's VIN to a
 * canonical vehicle profile, and passes the result to applyResolution. start launches a collector
 * under a child supervisor job, and each lookup runs in its own coroutine, so one failure does not
 * stop the others. close cancels that job. Both methods hold lifecycleLock, so they cannot race on
 * coordinatorJob.
 */
package zenvolor.vehicle

import zenvolor.bt.ConnectionIdentityResolution
import zenvolor.bt.ConnectionVehicleIdentitySource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

class ConnectionVehicleIdentityCoordinator(
    private val scope: CoroutineScope,
    private val sources: StateFlow<ConnectionVehicleIdentitySource?>,
    private val vehicleProfiles: VehicleProfileRepository,
    private val applyResolution: (ConnectionIdentityResolution) -> Unit,
) {
    private val lifecycleLock = Any()
    private var coordinatorJob: Job? = null

    fun start() {
        synchronized(lifecycleLock) {
            // Repeated start calls while running do nothing; after close, start builds a fresh
            // job.
            if (coordinatorJob?.isActive == true) return
            // Parented to the outer scope's job, so cancelling that scope also stops this one; the
            // supervisor keeps one child's failure from cancelling its siblings.
            val job = SupervisorJob(scope.coroutineContext[Job])
            val coordinatorScope = CoroutineScope(scope.coroutineContext + job)
            coordinatorJob = job
            coordinatorScope.launch {
                sources.filterNotNull().collect { source ->
                    coordinatorScope.launch {
                        try {
                            resolve(source)
                        } catch (error: CancellationException) {
                            // Rethrown so cancellation from close still ends the coroutine instead
                            // of being swallowed as an ordinary Exception.
                            throw error
                        } catch (_: Exception) {
                            // Best-effort: a failed lookup is ignored.
                        }
                    }
                }
            }
        }
    }

    fun close() = synchronized(lifecycleLock) {
        coordinatorJob?.cancel()
        coordinatorJob = null
    }

    /**
     * Returns without applying anything unless the VIN lookup is Unique and that profile resolves
     * to Resolved.
     */
    internal suspend fun resolve(source: ConnectionVehicleIdentitySource) {
        val lookup = (vehicleProfiles.findLiveByVin(source.vin) as? VinLookup.Unique)
            ?: return
        val resolution = vehicleProfiles.resolveCanonical(lookup.profile.id)
            as? CanonicalResolution.Resolved
            ?: return
        // Checked after the suspending lookups, so a job cancelled by close never applies a stale
        // resolution.
        currentCoroutineContext().ensureActive()
        applyResolution(
            ConnectionIdentityResolution(
                sourceConnectionGeneration = source.sourceConnectionGeneration,
                profileId = resolution.id,
            ),
        )
    }
}
