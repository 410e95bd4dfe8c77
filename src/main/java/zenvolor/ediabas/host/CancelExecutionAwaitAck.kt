/*
 * Suspends until the execution's cancelAck completes, ignoring its value.
 */
package zenvolor.ediabas.host

internal suspend fun awaitCancelAck(execution: InternalEdiabasHostBinding.ExecutionRecord) {
    execution.cancelAck.await()
}
