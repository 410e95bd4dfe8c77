package zenvolor.diagnostic

import zenvolor.obd.Mode04ClearResult

/**
 * Port interface for Mode 04 transport-level operations in the Clear Codes use case.
 *
 * Isolates the Mode 04 DTC-clear ECU operation.
 *
 * Note: [clearAndVerify] handles the send + verification reads in a single call.
 */
interface ClearCodesTransport {
    /**
     * Sends the Mode 04 DTC clear command and verifies the ECU accepted it.
     *
     * Returns [Mode04ClearResult] wrapped in a [MutationResult].
     */
    suspend fun clearAndVerify(): MutationResult<Mode04ClearResult>
}
