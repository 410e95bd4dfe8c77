/*
 * Clears a module's codes and confirms the result by rereading the same target. The lookup
 * supplies the binding, and only an accepted clear is followed by a reread, whose codes set the
 * verified result.
 */
package zenvolor.diagnostic

class BmwEdiabasClearOps(
    private val bindingFor: (String) -> BmwEdiabasClearBinding?,
    private val executor: BmwEdiabasClearExecutor,
) {
    suspend fun clearAndVerify(moduleId: String): MutationResult<ModuleClearResult> {
        val binding = bindingFor(moduleId)
            ?: return MutationResult.NotSent(
                "No approved BMW EDIABAS clear binding is available for module $moduleId.",
            )
        // Stops before anything is sent if the returned binding names another module.
        if (binding.moduleId != moduleId) {
            return MutationResult.NotSent(
                "BMW EDIABAS clear binding target does not match module $moduleId.",
            )
        }

        when (val ack = executor.clear(binding)) {
            // Rejected returns NotSent and Uncertain returns SentButUnverified, so neither reaches
            // the reread.
            BmwEdiabasClearAck.Accepted -> Unit
            is BmwEdiabasClearAck.Rejected -> return MutationResult.NotSent(ack.detail)
            is BmwEdiabasClearAck.Uncertain -> return MutationResult.SentButUnverified(ack.detail)
        }

        return when (val reread = executor.reread(binding)) {
            is ModuleReread.Valid -> {
                // An empty code list gives Cleared; otherwise the remaining codes are reported.
                if (reread.remainingCodes.isEmpty()) {
                    MutationResult.SentAndVerified(ModuleClearResult.Cleared)
                } else {
                    MutationResult.SentAndVerified(ModuleClearResult.NotCleared(reread.remainingCodes))
                }
            }
            is ModuleReread.Invalid -> MutationResult.SentButUnverified(
                "BMW EDIABAS clear was acknowledged but same-target reread was invalid: ${reread.detail}",
            )
        }
    }
}
