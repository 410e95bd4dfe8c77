package zenvolor.ui.cluster

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Holder in-memoria dello stato macchina cluster pushato dal WebView.
 *
 * Singleton process-scoped (una sola istanza) per la modalita Cluster zenvolor.
 * Non ha dipendenze Android/SDK.
 */
object ClusterSnapshotHolder {
    /**
     * Null until the first push or after clear. Each push replaces the whole JSON string; nothing
     * is merged.
     */
    private val _latest = MutableStateFlow<String?>(null)

    /** Flow dell'ultimo snapshot JSON pushato dalla WebView. Null prima del primo push. */
    val latest: StateFlow<String?> = _latest.asStateFlow()

    /** Aggiorna lo stato con un nuovo snapshot. */
    fun onSnapshotPushed(json: String) { _latest.value = json }

    /** Restituisce l'ultimo snapshot sincrono, o null se nessun push ancora ricevuto. */
    fun snapshot(): String? = _latest.value

    /** Resetta lo stato. */
    fun clear() { _latest.value = null }
}
