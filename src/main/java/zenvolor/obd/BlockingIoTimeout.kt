package zenvolor.obd

import zenvolor.bt.TransportAbortException
import zenvolor.bt.TransportWorker
import java.util.concurrent.TimeoutException

object BlockingIoTimeout {
    private const val ABORT_GRACE_NANOS = 200_000_000L

    /**
     * Runs blocking work on a dedicated operation worker and waits at most
     * [timeoutMs]. A timeout first interrupts the operation and then invokes
     * [closeOnTimeout] on a separate worker, waiting for both within a shared
     * 200 ms abort grace. If waiting for the operation was interrupted, the
     * thread's interrupt status is restored.
     *
     * @throws TransportAbortException when the operation times out or waiting for
     * it is interrupted.
     */
    fun <T> run(
        label: String,
        timeoutMs: Long,
        closeOnTimeout: () -> Unit = {},
        block: () -> T,
    ): T {
        val worker = TransportWorker.start(block)
        return try {
            // Timeouts below 1 ms are raised to 1 ms.
            if (worker.await(timeoutMs.coerceAtLeast(1L))) worker.value()
            else throw TimeoutException()
        } catch (e: InterruptedException) {
            abort(label, timeoutMs, worker, closeOnTimeout, e)
        } catch (e: TimeoutException) {
            abort(label, timeoutMs, worker, closeOnTimeout, e)
        }
    }

    private fun abort(
        label: String,
        timeoutMs: Long,
        worker: TransportWorker<*>,
        close: () -> Unit,
        cause: Exception,
    ): Nothing {
        worker.interrupt()
        val closeWorker = TransportWorker.start(close)
        // Both waits share one 200 ms deadline, so abort finishes within about that grace even if
        // neither worker exits.
        val deadlineNanos = System.nanoTime() + ABORT_GRACE_NANOS
        // An interrupt during the grace waits is swallowed. Restoring the interrupt status depends
        // only on the original cause.
        try {
            // The close worker is awaited first. The operation gets whatever grace remains,
            // possibly zero.
            closeWorker.await(abortRemaining(deadlineNanos))
            worker.await(abortRemaining(deadlineNanos))
        } catch (ignored: InterruptedException) {
        }
        if (cause is InterruptedException) Thread.currentThread().interrupt()
        // The exited flags show whether each worker finished within the grace.
        throw TransportAbortException(
            "Timed out after $timeoutMs ms during $label; operationExited=" +
                "${worker.exited}, abortExited=${closeWorker.exited}",
            worker,
            closeWorker,
            cause,
        )
    }

    /**
     * Converts remaining time to whole ms, clamped to 0 after the deadline. For example,
     * 150,400,000 ns gives 150 ms.
     */
    private fun abortRemaining(deadlineNanos: Long): Long =
        ((deadlineNanos - System.nanoTime()) / 1_000_000L).coerceAtLeast(0L)
}
