package zenvolor.ediabas.host

/** Complete, compiled catalogue of ZenvoLor destructive operations that a session may approve. */
enum class EdiabasApprovedDestructiveOperation {
    /**
     * Only constants listed here can be approved.
     */
    BMW_DTC_CLEAR
}
