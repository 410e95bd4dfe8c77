package zenvolor.diagnostic

/** Connection-bound operations for one clear. */
interface ModuleClearOps {
    /** Send the clear and report the classified outcome. */
    suspend fun clear(): ClearAck

    /** Re-read the targeted module. */
    suspend fun reread(): ModuleReread
}
