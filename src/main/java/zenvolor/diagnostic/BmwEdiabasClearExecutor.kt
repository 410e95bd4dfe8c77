/*
 * Suspending contract to run a binding's clear job, then its reread.
 */
package zenvolor.diagnostic

interface BmwEdiabasClearExecutor {
    suspend fun clear(binding: BmwEdiabasClearBinding): BmwEdiabasClearAck

    suspend fun reread(binding: BmwEdiabasClearBinding): ModuleReread
}
