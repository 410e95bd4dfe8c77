/*
 * Starts a recent-drive log session under this id through the shared service.
 */
package zenvolor

import zenvolor.drive.RecentDriveLogServiceHolder

suspend fun startRecentDriveSession(id: String) {
    RecentDriveLogServiceHolder.service.startSession(id)
}
