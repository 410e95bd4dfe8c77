/*
 * Removes two legacy premium flags from their own preferences file and reports whether either was
 * present.
 */
package zenvolor.entitlement

import android.content.Context
import android.content.SharedPreferences

class LegacyPremiumPreferencesCleaner(private val preferences: SharedPreferences) {
    fun clean(): Boolean {
        val containsLegacyState = preferences.contains(LEGACY_PREMIUM_UNLOCKED_KEY) ||
            preferences.contains(LEGACY_PLUS_PASSWORD_AUTHORIZED_KEY)
        // Skips the edit when neither key exists, so a second call returns false.
        if (!containsLegacyState) {
            return false
        }
        preferences.edit()
            .remove(LEGACY_PREMIUM_UNLOCKED_KEY)
            .remove(LEGACY_PLUS_PASSWORD_AUTHORIZED_KEY)
            .apply()
        return true
    }

    companion object {
        fun from(context: Context): LegacyPremiumPreferencesCleaner {
            val preferences = context.getSharedPreferences(LEGACY_PREMIUM_PREFERENCES_NAME, Context.MODE_PRIVATE)
            return LegacyPremiumPreferencesCleaner(preferences)
        }
    }
}
