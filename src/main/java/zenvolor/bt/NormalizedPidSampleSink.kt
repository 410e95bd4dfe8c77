/*
 * Non-suspending sample destination whose status forwarding is ignored by default.
 */
package zenvolor.bt

interface NormalizedPidSampleSink {
    fun tryEmit(sample: NormalizedPidSample): Boolean

    fun tryEmitStatus(status: NormalizedPidStatus) = Unit

    fun wantsPassiveStatuses(): Boolean = false
}
