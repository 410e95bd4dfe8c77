/*
 * Defines the outcomes a session-record operation can report; only Started carries data, which is
 * the session id.
 */
package zenvolor.drive

sealed class DriveSessionRecordResult {

    data class Started(
        val sessionId: String
    ) : DriveSessionRecordResult()

    object Updated : DriveSessionRecordResult()

    object Blocked : DriveSessionRecordResult()

    object NotFound : DriveSessionRecordResult()
}
