package zenvolor.diagnostic

//  Module clear transport interface.

interface ModuleClearTransport {
    /**
     * The result tells apart not sent, sent but unverified, and sent and verified.
     */
    suspend fun clearAndVerify(): MutationResult<ModuleClearResult>
}
