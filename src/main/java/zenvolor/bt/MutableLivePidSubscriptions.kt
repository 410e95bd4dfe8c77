/*
 * Holds live PID demands from three sources (visible, synthetic and drive log) in one snapshot
 * flow, and each update call replaces its source's whole set. Every incoming demand is re-tagged
 * with the caller's source before it is stored. The public update methods are synchronized, so
 * reading, copying and publishing the snapshot and the revision happen for one caller at a time.
 * The revision rises by one per real change, which lets consumers spot new snapshots.
 */
package zenvolor.bt

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MutableLivePidSubscriptions {
    private val _snapshot = MutableStateFlow(LivePidSubscriptionSnapshot())
    val snapshot: StateFlow<LivePidSubscriptionSnapshot> = _snapshot.asStateFlow()
    /**
     * Same flow as snapshot, exposed under a second name.
     */
    val changes: StateFlow<LivePidSubscriptionSnapshot> = snapshot
    private val _revision = MutableStateFlow(0L)
    val revision: StateFlow<Long> = _revision.asStateFlow()

    @Synchronized
    fun updateVisible(demands: Set<LivePidDemand>) {
        update(LivePidDemandSource.VISIBLE, demands)
    }

    @Synchronized
    fun updateSynthetic(demands: Set<LivePidDemand>) {
        update(LivePidDemandSource.SYNTHETIC, demands)
    }

    @Synchronized
    fun updateLogging(demands: Set<LivePidDemand>) {
        update(LivePidDemandSource.DRIVE_LOG, demands)
    }

    private fun update(source: LivePidDemandSource, demands: Set<LivePidDemand>) {
        val sourced = demands.mapTo(linkedSetOf()) { it.copy(source = source) }
        val current = _snapshot.value
        val next = when (source) {
            LivePidDemandSource.VISIBLE -> current.copy(visible = sourced)
            LivePidDemandSource.SYNTHETIC -> current.copy(synthetic = sourced)
            LivePidDemandSource.DRIVE_LOG -> current.copy(logging = sourced)
        }
        // Only bump the revision when the snapshot actually changed.
        if (next == current) {
            return
        }
        _snapshot.value = next
        _revision.value = _revision.value + 1L
    }
}
