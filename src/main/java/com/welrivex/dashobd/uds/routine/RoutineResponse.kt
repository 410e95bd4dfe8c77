/*
 * Holds a reply parsed by RoutineControlParser: the echoed subfunction, the 16-bit routine id and
 * the trailing status bytes.
 */
package com.welrivex.dashobd.uds.routine

data class RoutineResponse(
    val subfunction: Int,
    val routineId: Int,
    val statusRecord: ByteArray,
) {
    // Compare the status record by content rather than by reference.
    override fun equals(other: Any?): Boolean =
        other is RoutineResponse &&
            subfunction == other.subfunction &&
            routineId == other.routineId &&
            statusRecord.contentEquals(other.statusRecord)

    /**
     * Uses the record's content hash, so responses that are equal by content also hash equally.
     */
    override fun hashCode(): Int =
        (subfunction * 31 + routineId) * 31 + statusRecord.contentHashCode()
}
