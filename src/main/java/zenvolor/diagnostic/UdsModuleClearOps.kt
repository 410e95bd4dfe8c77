package zenvolor.diagnostic

import com.welrivex.dashobd.uds.UdsClearResult
import com.welrivex.dashobd.uds.UdsModuleResult

/**
 * [ModuleClearOps] backed by UDS clear and re-read actions;
 * [VerifyingModuleClearTransport] owns the orchestration.
 */
class UdsModuleClearOps(
    private val sendClear: suspend () -> UdsClearResult,
    private val readModule: suspend () -> UdsModuleResult
) : ModuleClearOps {
    /**
     * Only maps results here; ordering and short-circuiting belong to
     * VerifyingModuleClearTransport.
     */
    override suspend fun clear(): ClearAck = sendClear().toClearAck()

    override suspend fun reread(): ModuleReread = readModule().toModuleReread()
}
