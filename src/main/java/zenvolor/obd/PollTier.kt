package zenvolor.obd

/** Polling cadence tiers. */
enum class PollTier { FAST, MEDIUM, SLOW, EVENT }
