package zenvolor.ediabas.host

/** Notified when an execution has completed. */
interface EdiabasTelegramExecutionLifecycleSink {
    fun completeExecution(executionId: Long)
}
