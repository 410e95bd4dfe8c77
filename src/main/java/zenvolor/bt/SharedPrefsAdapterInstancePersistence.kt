/*
 * Backs adapter instance slot storage with a private SharedPreferences file, reading missing keys
 * as null and writing asynchronously through apply.
 */
package zenvolor.bt

import android.content.Context

internal class SharedPrefsAdapterInstancePersistence(
    context: Context
) : AdapterInstancePersistence {

    private val prefs =
        context.getSharedPreferences("adapter_instance_slots", Context.MODE_PRIVATE)

    override fun read(key: String): String? = prefs.getString(key, null)

    override fun write(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
