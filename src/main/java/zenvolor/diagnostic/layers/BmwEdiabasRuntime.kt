/*
 * Defines what a BMW EDIABAS backend must provide: only host availability and layer execution are
 * required, while live reads and DTC reads default to Unavailable and the clear binding and
 * executor default to null.
 */
package zenvolor.diagnostic.layers

import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext

import zenvolor.diagnostic.BmwEdiabasClearBinding
import zenvolor.diagnostic.BmwEdiabasClearExecutor

interface BmwEdiabasRuntime {
    /**
     * Implementations that do not override this report Unavailable for every requested command
     * set.
     */
    suspend fun readLiveValues(requestedCommands: Set<String>): BmwEdiabasLiveReadResult =
        BmwEdiabasLiveReadResult.Unavailable

    suspend fun readDtcs(moduleId: String?): BmwEdiabasDtcReadResult =
        BmwEdiabasDtcReadResult.Unavailable

    fun hostIsAvailable(): Boolean

    fun clearBindingFor(moduleId: String): BmwEdiabasClearBinding? = null

    fun clearExecutor(): BmwEdiabasClearExecutor? = null

    suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult
}
