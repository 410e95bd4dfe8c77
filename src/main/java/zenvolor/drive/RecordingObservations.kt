@file:JvmName("RecordingObservationSinkKt")

package zenvolor.drive

import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.withContext

/**
 * A sink already in the context wins, so nested calls keep the outer sink.
 */
internal suspend fun recordingObservationSink(): RecordingObservationSink =
    coroutineContext[RecordingObservationSink]
        ?: DriveLogRecordingHolder.captureObservationSink()

/**
 * Runs [block] with the current recording observation sink installed in the
 * coroutine context.
 */
internal suspend fun <T> withRecordingObservations(block: suspend () -> T): T =
    withContext(recordingObservationSink()) {
        block()
    }
