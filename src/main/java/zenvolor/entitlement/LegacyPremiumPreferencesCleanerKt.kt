/*
 * Declares the legacy preferences file name and the two keys the cleaner removes.
 */
@file:JvmName("LegacyPremiumPreferencesCleanerKt")

package zenvolor.entitlement

const val LEGACY_PREMIUM_UNLOCKED_KEY = "premium_unlocked"

const val LEGACY_PREMIUM_PREFERENCES_NAME = "zenvolor_premium"

const val LEGACY_PLUS_PASSWORD_AUTHORIZED_KEY = "plus_password_authorized"
