/*
 * Schema-versioned serializable record of a terminating reason and exchange health per source.
 */
package zenvolor.drive

import kotlinx.serialization.Serializable

@Serializable
internal data class DriveLogConnectionHealthFile(
    val schemaVersion: Int,
    val terminatingReason: String,
    val sources: Map<String, DriveLogExchangeHealth>
)
