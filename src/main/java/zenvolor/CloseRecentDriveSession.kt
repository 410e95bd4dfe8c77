/*
 * Closes the recent-drive log session with this id through the shared service.
 */
package zenvolor

import zenvolor.drive.RecentDriveLogServiceHolder

suspend fun closeRecentDriveSession(id: String) {
    RecentDriveLogServiceHolder.service.closeSession(id)
}
