package zenvolor

import android.content.Context
import android.net.Uri
import zenvolor.cluster.ClusterConfigTransfer
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import java.io.IOException

/**
 * Config export: opens a destination supplied by the Android Storage Access
 * Framework and writes the exported text directly to it as UTF-8.
 */
internal fun saveConfigFile(
    appContext: Context,
    clusterGate: FeatureGatekeeper,
    admission: CommercialAdmission,
    context: Context,
    uri: Uri,
) {
    // Failures are swallowed and the result is discarded.
    runCatching {
        // The destination is opened only inside the writer block, so it is opened only when
        // performExport invokes that block with the text.
        ClusterConfigTransfer.performExport(
            filesDir = appContext.filesDir,
            gate = clusterGate,
            admission = admission,
        ) { text ->
            val stream =
                context.contentResolver.openOutputStream(uri)
                    ?: throw IOException("Unable to open export destination.")
            // use closes the writer and its stream even if write throws, so the destination is
            // never left open.
            stream.bufferedWriter(Charsets.UTF_8).use { it.write(text) }
        }
    }
}
