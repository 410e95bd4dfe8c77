package com.welrivex.dashobd.layers

interface ReadOnlyOperationRegistry {

    /**
     * Takes a non-null operation id, unlike the nullable ids in the evidence records.
     */
    fun `isReadOnly-x3QKm38`(operationId: String): Boolean
}
