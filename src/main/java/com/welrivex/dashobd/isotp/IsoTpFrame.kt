package com.welrivex.dashobd.isotp

sealed class IsoTpFrame {
    /** Single Frame: one complete message. length = number of data bytes. */
    data class SingleFrame(val length: Int, val data: ByteArray) : IsoTpFrame() {
        /**
         * Overridden because a data class compares ByteArray by reference, so two frames holding
         * the same bytes would not be equal without contentEquals.
         */
        override fun equals(other: Any?): Boolean =
            other is SingleFrame && length == other.length && data.contentEquals(other.data)

        /**
         * Hashes the array contents so that hashCode agrees with the content-based equals.
         */
        override fun hashCode(): Int = length * 31 + data.contentHashCode()
    }
    /** First Frame: start of multi-frame message. totalLength = total bytes. */
    data class FirstFrame(val totalLength: Int, val data: ByteArray) : IsoTpFrame() {
        override fun equals(other: Any?): Boolean =
            other is FirstFrame && totalLength == other.totalLength && data.contentEquals(other.data)

        override fun hashCode(): Int = totalLength * 31 + data.contentHashCode()
    }
    /** Consecutive Frame: continuation. sequenceNumber 0..15 (PCI low nibble). */
    data class ConsecutiveFrame(val sequenceNumber: Int, val data: ByteArray) : IsoTpFrame() {
        override fun equals(other: Any?): Boolean =
            other is ConsecutiveFrame && sequenceNumber == other.sequenceNumber && data.contentEquals(other.data)

        override fun hashCode(): Int = sequenceNumber * 31 + data.contentHashCode()
    }
    /** Flow Control: FC from receiver. status, blockSize, separationTimeMs. */
    data class FlowControl(val status: FlowStatus, val blockSize: Int, val separationTimeMs: Int) : IsoTpFrame()
}
