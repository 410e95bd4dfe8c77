/*
 * Stores a one-way consent flag in private SharedPreferences: it reads false until setAccepted
 * writes true, and no method here clears it.
 */
package zenvolor.vin

import android.content.Context

object VinAutofillConsent {
    private const val PREFS = "zenvolor_vin_autofill"
    private const val KEY = "network_consent_accepted_v2"

    fun isAccepted(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY, false)

    fun setAccepted(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY, true).apply()
    }
}
