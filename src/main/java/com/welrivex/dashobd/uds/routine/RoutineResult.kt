package com.welrivex.dashobd.uds.routine

import com.welrivex.dashobd.uds.ElmDiagnosticOutcome
import com.welrivex.dashobd.uds.UdsNegativeResponse
import com.welrivex.dashobd.uds.UdsResponseMetadata
import com.welrivex.dashobd.uds.UdsTransportFailure

/**
 * Parsed outcome of a Routine Control (0x31) interaction.
 *
 * The transport layer translates the on-wire bytes into one of the
 * variants below before this layer sees them.
 */
sealed class RoutineResult {
    /** 0x71 NN start acknowledged. */
    data class Started(
        val routineId: Int,
        val statusRecord: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : RoutineResult() {
        /**
         * ByteArray equality is by reference, so statusRecord is compared by content. Metadata is
         * left out, so two starts that differ only in metadata are equal. A Stopped or Results
         * with the same id and bytes never equals this.
         */
        override fun equals(other: Any?): Boolean =
            other is Started &&
                routineId == other.routineId &&
                statusRecord.contentEquals(other.statusRecord)
        /**
         * Mirrors equals by leaving metadata out, so equal values hash alike. For id 515, this is
         * 15965 plus the record's content hash.
         */
        override fun hashCode(): Int = 31 * routineId + statusRecord.contentHashCode()
    }

    /** 0x71 NN stop acknowledged. */
    data class Stopped(
        val routineId: Int,
        val statusRecord: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : RoutineResult() {
        /**
         * Same rule as Started: statusRecord is compared by content and metadata is ignored.
         */
        override fun equals(other: Any?): Boolean =
            other is Stopped &&
                routineId == other.routineId &&
                statusRecord.contentEquals(other.statusRecord)
        /**
         * Kept in step with equals. Hashing metadata here would break the equals contract.
         */
        override fun hashCode(): Int = 31 * routineId + statusRecord.contentHashCode()
    }

    /** 0x71 NN results — routine id plus status record. */
    data class Results(
        val routineId: Int,
        val statusRecord: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : RoutineResult() {
        /**
         * Same rule as Started: statusRecord is compared by content and metadata is ignored.
         */
        override fun equals(other: Any?): Boolean =
            other is Results &&
                routineId == other.routineId &&
                statusRecord.contentEquals(other.statusRecord)
        override fun hashCode(): Int = 31 * routineId + statusRecord.contentHashCode()
    }

    /**
     * Non-terminal response: the routine is still running and the real
     * result is expected on a later frame.
     */
    data class InProgress(
        val routineId: Int,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : RoutineResult()

    /** 0x7F negative response. */
    data class Negative(
        val response: UdsNegativeResponse,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : RoutineResult()

    /**
     * ELM327 path: the raw ELM response text together with its
     * classified outcome.
     */
    data class ElmText(
        val outcome: ElmDiagnosticOutcome,
        val raw: String,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : RoutineResult()

    /** Underlying transport failure (timeout is its own variant below). */
    data class TransportFailure(
        val failure: UdsTransportFailure,
        val detail: String?,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : RoutineResult()

    /** No response arrived in time. */
    data class Timeout(val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY) : RoutineResult()

    /** The raw bytes could not be parsed as a UDS frame. */
    data class Malformed(
        val raw: ByteArray,
        val metadata: UdsResponseMetadata = UdsResponseMetadata.EMPTY
    ) : RoutineResult() {
        /**
         * Only the content of raw decides equality. Metadata is ignored.
         */
        override fun equals(other: Any?): Boolean =
            other is Malformed && raw.contentEquals(other.raw)
        override fun hashCode(): Int = raw.contentHashCode()
    }
}
