package zenvolor.diagnostic

/** Clear ops that classify a Mode 04 clear response and a Mode 03 re-read response. */
public class GenericMode04ClearOps(
    private val sendClear: suspend () -> String,
    private val readConfirmedDtcs: suspend () -> String,
) : ModuleClearOps {

    /**
     * Sends one clear request per call and classifies its raw text reply.
     */
    override suspend fun clear(): ClearAck = classifyMode04ClearResponse(sendClear())

    override suspend fun reread(): ModuleReread = classifyMode03RereadResponse(readConfirmedDtcs())
}
