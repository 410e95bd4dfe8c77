/*
 * Top-level composable lambdas hold the text for two privacy dialogs: a consent prompt with agree
 * and decline labels, and a sharing screen whose labels name diagnostics, anonymous and pilot
 * deletion, registration-code and repair-report actions.
 */
package zenvolor.telemetry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The RowScope receiver matches the content-slot type of Material3 buttons, so these lambdas can
 * be passed directly as button content.
 */
internal val privacyAgreeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "AGREE TO COMPATIBILITY & DIAGNOSTICS")
}

internal val privacyDeclineLabel: @Composable RowScope.() -> Unit = {
    Text(text = "NO THANKS")
}

internal val privacyConsentTitle: @Composable () -> Unit = {
    Text(text = "Compatibility & Diagnostics reporting")
}

// Intentionally renders nothing.
internal val privacyEmptyContent: @Composable () -> Unit = {}

internal val privacyCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Close")
}

/**
 * Title lambdas take no receiver, fitting slots typed () -> Unit such as an AlertDialog title.
 */
internal val privacySharingTitle: @Composable () -> Unit = {
    Text(text = "Privacy and diagnostic sharing")
}

internal val privacyDiagnosticsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "TELEMETRY DIAGNOSTICS")
}

internal val privacyDeleteAnonymousLabel: @Composable RowScope.() -> Unit = {
    Text(text = "DELETE ANONYMOUS TELEMETRY")
}

internal val privacyShowRegistrationCodeLabel: @Composable RowScope.() -> Unit = {
    Text(text = "SHOW REGISTRATION CODE")
}

internal val privacyDeletePilotLabel: @Composable RowScope.() -> Unit = {
    Text(text = "DELETE PILOT TELEMETRY")
}

internal val privacyReportRepairLabel: @Composable RowScope.() -> Unit = {
    Text(text = "REPORT A REPAIR OUTCOME")
}
