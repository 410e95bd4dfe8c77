/*
 * Enumerates three possible outcomes of a drive log recovery attempt.
 */
package zenvolor.drive

enum class DriveLogRecoveryStatus {
    RECOVERED,
    QUARANTINED,
    FAILED,
}
