/*
 * Turns connection statuses and raw dashboard action labels into string catalog keys. Each can
 * then be resolved in one of two ways: with an explicit AppLanguage through StringCatalog.get, or
 * inside composition through tr.
 */
package zenvolor.ui.dashboard

import androidx.compose.runtime.Composable
import com.welrivex.dashobd.i18n.AppLanguage
import zenvolor.ui.i18n.StringCatalog
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.ConnectionStatus

/**
 * This when is exhaustive with no else branch, so a new status must be mapped here before the code
 * compiles.
 */
internal fun ConnectionStatus.dashboardLabelKey(): StringKey = when (this) {
    ConnectionStatus.DISCONNECTED -> StringKey.DASHBOARD_STATUS_DISCONNECTED
    ConnectionStatus.CONNECTING -> StringKey.DASHBOARD_STATUS_CONNECTING
    ConnectionStatus.RECONNECTING -> StringKey.DASHBOARD_STATUS_RECONNECTING
    ConnectionStatus.CONNECTED -> StringKey.DASHBOARD_STATUS_CONNECTED
    ConnectionStatus.POLLING -> StringKey.DASHBOARD_STATUS_POLLING
    ConnectionStatus.ERROR -> StringKey.DASHBOARD_STATUS_ERROR
}

internal fun ConnectionStatus.localizedDashboardLabel(language: AppLanguage): String =
    StringCatalog.get(dashboardLabelKey(), language)

@Composable
internal fun ConnectionStatus.localizedDashboardLabel(): String =
    tr(dashboardLabelKey())

/**
 * Matching is exact and case-sensitive, so "Retry" or a label with trailing spaces returns null.
 */
internal fun dashboardActionLabelKey(rawLabel: String): StringKey? = when (rawLabel) {
    "OPEN SETTINGS" -> StringKey.DASHBOARD_ACTION_OPEN_SETTINGS
    "RETRY" -> StringKey.DASHBOARD_ACTION_RETRY
    "OPEN BLUETOOTH SETTINGS" -> StringKey.DASHBOARD_ACTION_OPEN_BLUETOOTH_SETTINGS
    "CHANGE ADAPTER" -> StringKey.DASHBOARD_ACTION_CHANGE_ADAPTER
    "DISCONNECT" -> StringKey.DASHBOARD_ACTION_DISCONNECT
    "CONNECT" -> StringKey.DASHBOARD_ACTION_CONNECT
    "CANCEL" -> StringKey.DASHBOARD_ACTION_CANCEL
    else -> null
}

/**
 * Labels without a key fall back to the raw text unchanged. For example, "PAIR" is returned as
 * "PAIR".
 */
internal fun localizedDashboardActionLabel(rawLabel: String, language: AppLanguage): String =
    dashboardActionLabelKey(rawLabel)?.let { StringCatalog.get(it, language) } ?: rawLabel

/**
 * This has the same fallback as the language-taking overload, but tr takes the language from the
 * composition instead.
 */
@Composable
internal fun localizedDashboardActionLabel(rawLabel: String): String =
    dashboardActionLabelKey(rawLabel)?.let { tr(it) } ?: rawLabel
