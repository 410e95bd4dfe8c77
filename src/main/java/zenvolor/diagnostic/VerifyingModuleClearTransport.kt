package zenvolor.diagnostic

/**
 * [ModuleClearTransport] that owns the clear-then-re-read sequence so the clear
 * and its verification read come from the same [ModuleClearOps]. A rejected or
 * uncertain clear short-circuits without re-reading.
 */
class VerifyingModuleClearTransport(
    private val ops: ModuleClearOps
) : ModuleClearTransport {
    override suspend fun clearAndVerify(): MutationResult<ModuleClearResult> =
        when (val ack = ops.clear()) {
            is ClearAck.Rejected -> MutationResult.NotSent(ack.detail)
            is ClearAck.Uncertain -> MutationResult.SentButUnverified(ack.detail)
            // Only an accepted clear is re-read; an invalid re-read leaves it unverified rather
            // than failed.
            ClearAck.Accepted -> when (val reread = ops.reread()) {
                is ModuleReread.Invalid -> MutationResult.SentButUnverified(reread.detail)
                is ModuleReread.Valid ->
                    if (reread.remainingCodes.isEmpty()) {
                        MutationResult.SentAndVerified(ModuleClearResult.Cleared)
                    } else {
                        // A valid re-read that still lists codes is verified: the clear was sent
                        // but did not take.
                        MutationResult.SentAndVerified(ModuleClearResult.NotCleared(reread.remainingCodes))
                    }
            }
        }
}
