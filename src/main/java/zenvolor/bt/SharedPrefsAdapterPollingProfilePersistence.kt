/*
 * Backs polling profile storage with a private SharedPreferences file, and reads return null for
 * absent keys.
 */
package zenvolor.bt

import android.content.Context

internal class SharedPrefsAdapterPollingProfilePersistence(
    context: Context
) : AdapterPollingProfilePersistence {

    private val prefs = context.getSharedPreferences("adapter_polling_profiles", Context.MODE_PRIVATE)

    override fun read(key: String): String? = prefs.getString(key, null)

    override fun write(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * Like write, removal goes through apply, so the disk update happens asynchronously.
     */
    override fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }
}
