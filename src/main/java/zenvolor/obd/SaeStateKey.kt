/*
 * The identity under which session stores keep records; an equal key overwrites the earlier
 * record.
 */
package zenvolor.obd

data class SaeStateKey(
    val service: SaeService,
    val sourceEcu: String?,
    val identifier: Int?,
    val frameNumber: Int?,
    val compositeIdentity: String
)
