/*
 * Continuation frames for ISO-TP that copy their bytes on construction and again on every read, so
 * callers cannot change the stored data.
 */
package com.welrivex.dashobd.layers

sealed interface PhysicalContinuationFrame {
    val bytes: ByteArray

    class IsoTpFlowControl(bytes: ByteArray) : PhysicalContinuationFrame {
        private val retainedBytes: ByteArray = bytes.copyOf()
        /**
         * Each read returns a new array, so writing to it leaves the frame unchanged.
         */
        override val bytes: ByteArray get() = retainedBytes.copyOf()
    }

    class IsoTpConsecutive(bytes: ByteArray) : PhysicalContinuationFrame {
        private val retainedBytes: ByteArray = bytes.copyOf()
        override val bytes: ByteArray get() = retainedBytes.copyOf()
    }
}
