/*
 * Gives each CommercialAccessUiStatus the StringKey for its display text. JvmName makes Java see
 * this as the static method CommercialAccessPresentationKt.stringKey(status).
 */
@file:JvmName("CommercialAccessPresentationKt")

package zenvolor.ui.entitlement

import zenvolor.ui.i18n.StringKey

fun CommercialAccessUiStatus.stringKey(): StringKey =
    when (this) {
        CommercialAccessUiStatus.SIGNED_OUT -> StringKey.ACCESS_SIGNED_OUT
        CommercialAccessUiStatus.RESTORING -> StringKey.ACCESS_RESTORING
        CommercialAccessUiStatus.VERIFYING -> StringKey.ACCESS_VERIFYING
        CommercialAccessUiStatus.FRESH_FREE -> StringKey.ACCESS_FRESH_FREE
        CommercialAccessUiStatus.FRESH_PLUS -> StringKey.ACCESS_FRESH_PLUS
        CommercialAccessUiStatus.FRESH_LIVE -> StringKey.ACCESS_FRESH_LIVE
        CommercialAccessUiStatus.REFRESHING -> StringKey.ACCESS_REFRESHING
        CommercialAccessUiStatus.OFFLINE_GRACE -> StringKey.ACCESS_OFFLINE_GRACE
        CommercialAccessUiStatus.VERIFICATION_EXPIRED -> StringKey.ACCESS_VERIFICATION_EXPIRED
        CommercialAccessUiStatus.VERIFICATION_FAILED -> StringKey.ACCESS_VERIFICATION_FAILED
    }
