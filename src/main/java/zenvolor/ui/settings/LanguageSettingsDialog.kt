/*
 * Shows a modal dialog with one tappable row for each AppLanguage and marks the current one. It
 * reports a tap through onSelect and a close through onDismiss. It never changes the language or
 * hides itself, so the caller must update current and decide when to remove the dialog.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrivex.dashobd.i18n.AppLanguage
import zenvolor.ui.components.QuietActionButton
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
fun LanguageSettingsDialog(
    current: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors

    // confirmButton is empty, so the only button is the close action. That button calls the same
    // onDismiss as tapping outside or pressing back.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = colors.textPrimary)
            }
        },
        title = { Text(tr(StringKey.SETTINGS_LANGUAGE)) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Rows follow the enum's declaration order, and the column scrolls so a long list
                // stays reachable.
                AppLanguage.entries.forEach { lang ->
                    // Bullet marks the active language; spaces keep the others aligned.
                    val prefix = if (lang == current) "\u2022  " else "    "
                    QuietActionButton(
                        label = "$prefix${lang.nativeName}",
                        onClick = { onSelect(lang) },
                    )
                }
            }
        },
    )
}
