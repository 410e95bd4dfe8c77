/*
 * Hands out execution ids from a block of one billion reserved in app-private shared preferences.
 * reserve() reads the next block start, defaulting to 1, and synchronously stores the following
 * start before returning. A later reservation therefore never overlaps an earlier block, even when
 * ids in it went unused. next() then issues that block's ids in order and fails once they run out.
 */
package zenvolor.ediabas.host

import android.content.Context
import java.util.concurrent.atomic.AtomicLong

/**
 * Durably reserves a non-reused EDIABAS execution-id range.
 * The reservation is deliberately committed synchronously.
 */
internal class DurableExecutionIdRange private constructor(
    firstId: Long,
    private val endExclusive: Long,
) {
    /**
     * Starts one below firstId so the first incrementAndGet returns firstId.
     */
    private val nextId = AtomicLong(firstId - 1L)

    fun next(): Long = nextId.incrementAndGet().also {
        // A block starting at 1 yields 1 through 1_000_000_000, and every call after that fails.
        check(it in 1L until endExclusive) {
            "The reserved EDIABAS execution-id range is exhausted; refusing to risk id reuse."
        }
    }

    companion object {
        private const val PREFERENCES_NAME = "zenvolor_ediabas_execution_ids"
        private const val NEXT_RANGE_START_KEY = "next_range_start"
        private const val IDS_PER_BINDING = 1_000_000_000L

        /**
         * Serializes the read-then-write of the start key so two reservations in this process
         * cannot get the same block.
         */
        private val reservationGate = Any()

        fun reserve(context: Context): DurableExecutionIdRange = synchronized(reservationGate) {
            val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
            val nextRangeStart =
                if (preferences.contains(NEXT_RANGE_START_KEY)) {
                    preferences.getLong(NEXT_RANGE_START_KEY, 0L)
                } else {
                    1L
                }
            // The upper bound keeps nextRangeStart + IDS_PER_BINDING from overflowing Long.
            check(nextRangeStart in 1L..(Long.MAX_VALUE - IDS_PER_BINDING)) {
                "No safe EDIABAS execution-id range remains at $nextRangeStart; refusing to reuse retired ids."
            }

            val endExclusive = nextRangeStart + IDS_PER_BINDING
            // commit() returns false if the write fails, so no range is handed out unless its
            // reservation was stored.
            check(
                preferences
                    .edit()
                    .putLong(NEXT_RANGE_START_KEY, endExclusive)
                    .commit(),
            ) {
                "Could not durably reserve an EDIABAS execution-id range."
            }
            DurableExecutionIdRange(
                firstId = nextRangeStart,
                endExclusive = endExclusive,
            )
        }
    }
}
