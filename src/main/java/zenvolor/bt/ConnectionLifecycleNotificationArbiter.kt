/*
 * Remembers the one epoch whose start has been published. A start for a new epoch first ends the
 * previous epoch. An end fires only for the published epoch.
 */
package zenvolor.bt

/**
 * Publishes lifecycle start/end notifications at most once per epoch,
 * serialized under a single lock.
 */
class ConnectionLifecycleNotificationArbiter(
    private val onStarted: (epoch: Long) -> Unit,
    private val onEnded: (epoch: Long) -> Unit,
) {
    private var publishedEpoch: Long? = null
    private val notificationLock = Any()

    fun <T> withNotificationFence(block: () -> T): T = synchronized(notificationLock) {
        block()
    }

    fun publishStartIfCurrent(epoch: Long, isCurrent: () -> Boolean) {
        synchronized(notificationLock) {
            // isCurrent is evaluated while holding the lock, the same lock used by
            // withNotificationFence.
            if (!isCurrent()) return
            val published = publishedEpoch
            if (published == epoch) return
            // For example, with epoch 3 published, starting epoch 4 calls onEnded(3) and then
            // onStarted(4).
            published?.let {
                publishedEpoch = null
                onEnded(it)
            }
            publishedEpoch = epoch
            onStarted(epoch)
        }
    }

    fun publishEnd(epoch: Long) {
        synchronized(notificationLock) {
            if (publishedEpoch != epoch) return
            publishedEpoch = null
            onEnded(epoch)
        }
    }
}
