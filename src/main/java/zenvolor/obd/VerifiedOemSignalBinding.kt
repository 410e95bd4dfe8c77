package zenvolor.obd

/**
 * A verified OEM command-to-signal binding for a specific vehicle family.
 */
data class VerifiedOemSignalBinding(
    val signalId: NormalizedSignalId, // Normalized signal this binds to
    val command: PidCommand,          // Raw ECU command used
    val source: OemSignalIdentity,    // OEM source identity (may be opaque)
    val vehicleFamily: String,        // Vehicle family this was verified for
    val noWireOnly: Boolean
)
