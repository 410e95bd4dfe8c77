/*
 * Passes the fixed reason "manual" to the supplied drive-log finalizer.
 */
package zenvolor

suspend fun finalizeManualDriveLog(
    finalizeActiveDriveLog: suspend (String) -> Unit,
) {
    finalizeActiveDriveLog("manual")
}
