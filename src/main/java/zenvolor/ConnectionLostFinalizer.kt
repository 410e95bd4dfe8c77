package zenvolor

/**
 * Finalizes the active drive log with the connection-loss reason and awaits
 * completion.
 */
internal suspend fun finalizeOnConnectionLost(finalizeActiveDriveLog: suspend (String) -> Unit) {
    // Returns only after finalizeActiveDriveLog itself completes.
    finalizeActiveDriveLog("connection_lost")
}
