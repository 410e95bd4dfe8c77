package com.welrivex.dashobd.uds

/**
 * Receives each UdsTransaction; a fun interface, so a lambda can implement it.
 */
fun interface UdsTransactionObserver {
    fun observe(transaction: UdsTransaction)

    companion object {
        /** Observer that ignores every transaction. */
        val NONE = UdsTransactionObserver { }
    }
}
