/*
 * Declares three demand source values; no behaviour is attached to them.
 */
package zenvolor.bt

enum class LivePidDemandSource {
    VISIBLE,
    SYNTHETIC,
    DRIVE_LOG
}
