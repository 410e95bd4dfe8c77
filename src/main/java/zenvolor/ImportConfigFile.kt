/*
 * Imports a cluster configuration from a content Uri and passes the app's files directory,
 * clusterGate and admission to performImport. It signals ClusterServerHolder only when the result
 * is Completed.
 */
package zenvolor

import android.content.Context
import android.net.Uri
import zenvolor.cluster.ClusterConfigTransfer
import zenvolor.cluster.ClusterServerHolder
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGatekeeper
import java.io.IOException

suspend fun importConfigFile(
    appContext: Context,
    clusterGate: FeatureGatekeeper,
    admission: CommercialAdmission,
    context: Context,
    uri: Uri
) {
    // Failures of the import are swallowed.
    runCatching {
        val result = ClusterConfigTransfer.performImport(
            appContext.filesDir,
            clusterGate,
            admission
        ) {
            // The source is read through context's resolver, while the files directory comes from
            // appContext. A null stream becomes an IOException, which runCatching absorbs like any
            // other failure. The use block closes the reader after readText.
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { reader ->
                reader.readText()
            } ?: throw IOException("Unable to open import source.")
        }
        if (result is CommercialActionResult.Completed) {
            ClusterServerHolder.notifyStoredConfigChanged()
        }
    }
}
