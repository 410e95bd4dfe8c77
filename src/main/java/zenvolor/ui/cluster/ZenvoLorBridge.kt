package zenvolor.ui.cluster

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * JavascriptInterface per la configurazione del cluster zenvolor (dashboard trasparente).
 *
 * @param isEditAllowed  Sorgente di verita' mutabile per l'ammissibilita' del salvataggio.
 * @param captureEditAdmission  Cattura l'ammissione alla modifica al momento della richiesta;
 *        viene ricontrollata prima del salvataggio.
 * @param onSaveConfig   Callback per persistere la config JSON.
 * @param onGaugeLongPress  Long-press su un gauge: il secondo parametro indica se la modifica del layout e' ammessa.
 * @param onSimModeRequested  Callback per enableSimMode().
 * @param onOpenSettings  Callback per openSettings().
 * @param onActivateEditMode  Callback per activateEditMode().
 * @param onExit  Callback per onExit().
 */
class ZenvoLorBridge(
    internal val isEditAllowed: () -> Boolean,
    private val captureEditAdmission: () -> () -> Boolean,
    internal val onSaveConfig: (String) -> Unit,
    private val onGaugeLongPress: (slot: Int, editAllowed: Boolean) -> Unit,
    private val onSimModeRequested: () -> Unit,
    private val onOpenSettings: () -> Unit,
    private val onActivateEditMode: () -> Unit,
    private val scope: CoroutineScope,
    private val onExit: () -> Unit,
    private val onClusterSnapshotPushed: (String) -> Unit,
    private val saveDispatcher: CoroutineDispatcher = Dispatchers.IO
) {

    /** Long-press su un gauge. */
    @JavascriptInterface
    fun onGaugeLongPress(slot: Int) {
        // Admission is read when the press happens; the callback decides what to do with it.
        onGaugeLongPress.invoke(slot, isEditAllowed())
    }

    /** Richiede la modalita' simulazione. */
    @JavascriptInterface
    fun enableSimMode() {
        onSimModeRequested()
    }

    /**
     * Persiste la config dell'utente (JSON da zenvolor.js saveConfig()).
     *
     * Il salvataggio gira su saveDispatcher, fuori dal thread del WebView;
     * l'ammissione viene ricontrollata prima di salvare e gli errori vengono ignorati.
     */
    @JavascriptInterface
    fun saveConfig(json: String) {
        // JavascriptInterface methods run on a WebView background thread, so this early check
        // avoids launching a save when editing is already refused.
        if (!isEditAllowed()) return
        // Admission is captured now. Both it and isEditAllowed are checked again on
        // saveDispatcher, so a revocation before the save runs drops the save.
        val editLicenseAllowed = captureEditAdmission()
        scope.launch(saveDispatcher) {
            if (!editLicenseAllowed() || !isEditAllowed()) return@launch
            // A throwing onSaveConfig is swallowed here and never reaches the scope.
            runCatching { onSaveConfig(json) }
        }
    }

    /** Ritorna i flag licenza per zenvolor.js. */
    @JavascriptInterface
    fun getEditionFlags(): String = """{"premium":${isEditAllowed()}}"""

    /**
     * Forwarded without any edit admission check, like openSettings.
     */
    @JavascriptInterface
    fun onExit() {
        onExit.invoke()
    }

    @JavascriptInterface
    fun openSettings() {
        onOpenSettings()
    }

    /** Attiva la modalita' modifica solo se ammessa. */
    @JavascriptInterface
    fun activateEditMode() {
        if (isEditAllowed()) onActivateEditMode()
    }

    /** Inoltra lo snapshot JSON del cluster pushato dalla WebView. */
    @JavascriptInterface
    fun pushClusterSnapshot(json: String) {
        // Passed through as received, without parsing or validation.
        onClusterSnapshotPushed(json)
    }
}
