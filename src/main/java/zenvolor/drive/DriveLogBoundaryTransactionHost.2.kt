package zenvolor.drive

import kotlin.text.startsWith

internal fun isAdmissible(status: String): Boolean =
    status.startsWith("complete") ||
        status == "incomplete_transport" ||
        status == "skipped_fast_logging"

/**
 * Keeps the first attempt only when it was admissible and the retry was not.
 */
internal fun selectPreScanResult(
    firstAttempt: DriveLogModuleScanSnapshot,
    retryAttempt: DriveLogModuleScanSnapshot
): DriveLogModuleScanSnapshot =
    if (isAdmissible(retryAttempt.status) || !isAdmissible(firstAttempt.status)) retryAttempt else firstAttempt
