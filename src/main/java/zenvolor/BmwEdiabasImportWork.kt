/*
 * Imports an EDIABAS corpus from a user-picked document tree. The tree is copied into a cache
 * directory, handed to the import controller and deleted afterwards, and the outcome is then
 * published to Compose state on the main thread.
 */
package zenvolor

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import zenvolor.ediabas.data.EdiabasCorpusImportController
import zenvolor.ediabas.data.EdiabasCorpusOperationResult
import zenvolor.ediabas.data.EdiabasCorpusSafMaterializer
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class BmwEdiabasImportWork(
    private val context: Context,
    private val treeUri: Uri,
    private val controller: EdiabasCorpusImportController,
    private val failedDetail: MutableState<String?>,
    private val stateRevision: MutableIntState,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Materialization failures become null, except cancellation, which is rethrown so that
        // coroutine cancellation still propagates.
        val materialized: File? = runCatching {
            EdiabasCorpusSafMaterializer.materialize(
                resolver = context.contentResolver,
                treeUri = treeUri,
                cacheDir = context.cacheDir,
            )
        }.onFailure { if (it is CancellationException) throw it }
            .getOrNull()
        val result = materialized?.let { directory ->
            try {
                runCatching { controller.import(directory) }
                    .onFailure { if (it is CancellationException) throw it }
                    .getOrNull()
            } finally {
                directory.deleteRecursively()
            }
        }
        // Success clears the error and bumps the revision. A failed result shows its detail
        // without a bump. A null result, from either step throwing, shows a fixed message and
        // bumps the revision.
        withContext(Dispatchers.Main) {
            when {
                result?.succeeded == true -> {
                    failedDetail.value = null
                    stateRevision.intValue += 1
                }
                result != null -> failedDetail.value = result.state.detail
                else -> {
                    failedDetail.value = "EDIABAS import input was unreadable"
                    stateRevision.intValue += 1
                }
            }
        }
    }
}
