/*
 * Backs quirk storage with a private SharedPreferences file, returning null for absent keys and
 * saving asynchronously through apply.
 */
package zenvolor.bt

import android.content.Context

internal class SharedPrefsQuirksPersistence(
    context: Context
) : QuirksPersistence {

    private val prefs = context.getSharedPreferences("adapter_quirks", Context.MODE_PRIVATE)

    override fun read(key: String): String? = prefs.getString(key, null)

    override fun write(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }
}
