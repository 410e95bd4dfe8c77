package zenvolor.scanner

import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionLedger

/**
 * Creates a dispatch admission ledger for one physical generation.
 */
fun interface PhysicalDispatchLedgerFactory {
    fun create(physicalGeneration: Long): PhysicalDispatchAdmissionLedger

    companion object {
        /**
         * Passes the ledger constructor directly, with the generation as its only argument.
         */
        val DEFAULT: PhysicalDispatchLedgerFactory = PhysicalDispatchLedgerFactory(::PhysicalDispatchAdmissionLedger)
    }
}
