package zenvolor.obd

/**
 * The logical identity of one generic signal: its service, display identifier, and
 * the ECU that owns it (null when the signal has no ECU owner).
 */
data class GenericSignalIdentity(
    val service: Int,
    val identifier: PidCommand,
    val ecu: String?,
)
