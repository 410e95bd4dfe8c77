/*
 * Remembers the chosen adapter in private SharedPreferences as a transport id plus a device
 * identifier. Transport ids are normalized on write and on read, and an unnormalized stored value
 * is rewritten in place. A complete selection needs both keys.
 */
package zenvolor.bt

import android.content.Context
import android.content.SharedPreferences

class AdapterSelectionStore(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "zenvolor_adapter_selection"
        private const val KEY_TRANSPORT_ID = "transport_id"
        private const val KEY_IDENTIFIER = "identifier"

        /** Maps the BMW cable transport id onto the USB serial transport id. */
        private fun normalizeTransportId(transportId: String): String =
            if (transportId == BmwCableTransport.id) UsbSerialTransport.id else transportId
    }

    private val prefs: SharedPreferences get() = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Both keys go in one edit, committed asynchronously by apply().
     */
    fun save(transportId: String, identifier: String) {
        prefs.edit()
            .putString(KEY_TRANSPORT_ID, normalizeTransportId(transportId))
            .putString(KEY_IDENTIFIER, identifier)
            .apply()
    }

    /** Persists only the transport preference, leaving the specific device unselected. */
    fun saveTransportPreference(transportId: String) {
        // Because the identifier is removed, load() then returns null while loadTransportId()
        // still returns the transport.
        prefs.edit()
            .putString(KEY_TRANSPORT_ID, normalizeTransportId(transportId))
            .remove(KEY_IDENTIFIER)
            .apply()
    }

    /** Retrieves just the saved transport ID without needing the specific device identifier. */
    fun loadTransportId(): String? = prefs.getString(KEY_TRANSPORT_ID, null)?.let { raw ->
        normalizeTransportId(raw).also { normalized ->
            if (normalized != raw) prefs.edit().putString(KEY_TRANSPORT_ID, normalized).apply()
        }
    }

    fun load(): SavedAdapterSelection? {
        // As a side effect, this may rewrite the stored transport id in normalized form.
        val t = loadTransportId() ?: return null
        // A transport saved without an identifier is not a full selection.
        val i = prefs.getString(KEY_IDENTIFIER, null) ?: return null
        return SavedAdapterSelection(t, i)
    }

    fun clear() {
        // Both keys are removed in one edit, so no half selection remains.
        prefs.edit().remove(KEY_TRANSPORT_ID).remove(KEY_IDENTIFIER).apply()
    }
}
