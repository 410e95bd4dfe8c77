package zenvolor.diagnostic.snapshot

import kotlinx.serialization.Serializable

/**
 * Serialized by constant name, so renaming a constant breaks stored snapshots.
 */
@Serializable
enum class DiagnosticScanContext {
    /**
     * Explicitly requested scan.
     */
    MANUAL,
    /**
     * Snapshot near the start of an ignition cycle.
     */
    PRE_DRIVE,
    /**
     * Snapshot near the end of an ignition cycle.
     */
    POST_DRIVE
}
