/*
 * Maps DTC services to their category and builds the state key string that identifies a payload
 * record.
 */
package zenvolor.obd

internal fun SaeService.dtcCategory(): SaeDtcCategory = when (this) {
    SaeService.MODE_03 -> SaeDtcCategory.STORED
    SaeService.MODE_07 -> SaeDtcCategory.PENDING
    SaeService.MODE_0A -> SaeDtcCategory.PERMANENT
    else -> error("$this is not a DTC service")
}

internal fun SaePayloadRecord.stateKey(): SaeStateKey {
    // For example, MODE_01 with no sourceEcu, identifier 0x0C and no frame number gives
    // MODE_01:HEADERLESS:0C:0.
    val key = when (service) {
        SaeService.MODE_01, SaeService.MODE_02 -> listOf(
            service.name,
            sourceEcu ?: "HEADERLESS",
            identifier?.hex2() ?: "--",
            frameNumber ?: 0,
        ).joinToString(":")
        SaeService.MODE_03, SaeService.MODE_07, SaeService.MODE_0A -> listOf(
            service.name,
            sourceEcu ?: "HEADERLESS",
            dtcCode.orEmpty(),
        ).joinToString(":")
        else -> compositeIdentity
    }
    return SaeStateKey(service, sourceEcu, identifier, frameNumber, key)
}

/**
 * Uppercase hex padded to two digits, so 10 gives 0A; larger values are not truncated.
 */
internal fun Int.hex2(): String = toString(16).uppercase().padStart(2, '0')
fun UInt.hexAddress(): String = toString(16).uppercase()
