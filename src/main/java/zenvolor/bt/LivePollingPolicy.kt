package zenvolor.bt

/**
 * Active polling instructions for the live read loop.
 */
enum class LivePollingPolicy {
    /**
     * CAN protocols: requests may be batched.
     */
    CanBatched,

    /**
     * Non-CAN or unknown protocols: one PID per request.
     */
    SinglePid,
}
