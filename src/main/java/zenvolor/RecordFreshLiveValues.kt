/*
 * Writes the current live values into the drive session's record through the shared drive-log
 * service.
 */
package zenvolor

import androidx.compose.runtime.State
import zenvolor.drive.RecentDriveLogServiceHolder
import zenvolor.drive.recordLiveValues

suspend fun recordFreshLiveValues(
    sessionId: String,
    freshLiveValues: State<Map<String, String>>
) {
    // The map is read inside the update lambda, so whatever the state holds when the service runs
    // it is recorded.
    RecentDriveLogServiceHolder.service.updateSession(sessionId) { record ->
        recordLiveValues(record, freshLiveValues.value)
    }
}
