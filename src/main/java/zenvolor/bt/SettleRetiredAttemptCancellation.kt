package zenvolor.bt

// Waits for the retired attempt's cancellation job, if it has one; null when there is no job.
internal class SettleRetiredAttemptCancellation(
    private val retired: ConnectionStateRepository.RetiredPhysicalAttempt
) {
    /**
     * join does not rethrow the job's own failure, only caller cancellation.
     */
    suspend operator fun invoke(): Unit? = retired.cancellationJob?.join()
}
