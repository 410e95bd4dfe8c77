package zenvolor.ui.servicefunctions

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * The info dialog also uses this button to close, so it shows the confirm label rather than a
 * separate close label.
 */
@Composable
private fun ConfirmDialogConfirmButton(onClick: () -> Unit) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    TextButton(onClick = onClick) {
        Text(tr(StringKey.SERVICE_CONFIRM), color = colors.textPrimary, style = typography.label)
    }
}

/**
 * The muted colour keeps cancel visually weaker than the confirm button.
 */
@Composable
private fun ConfirmDialogCancelButton(onClick: () -> Unit) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    TextButton(onClick = onClick) {
        Text(tr(StringKey.COMMON_CANCEL_CAPS), color = colors.textMuted, style = typography.label)
    }
}

@Composable
private fun UserActionPromptDialog(
    message: String,
    onContinue: () -> Unit
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    // The prompt can only be left through the continue button.
    AlertDialog(
        onDismissRequest = {},
        confirmButton = {
            TextButton(onClick = onContinue) {
                Text(tr(StringKey.SERVICE_CONTINUE), color = colors.textPrimary, style = typography.label)
            }
        },
        title = { Text(tr(StringKey.SERVICE_ACTION_REQUIRED_TITLE), style = typography.h2) },
        text = { Text(message, color = colors.textPrimary, style = typography.small) },
        containerColor = colors.surface,
        titleContentColor = colors.textPrimary
    )
}

@Composable
private fun ServiceFunctionInfoDialog(
    item: ServiceFunctionUiItem,
    onDismiss: () -> Unit
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    // Uses the item's own detail, or a status-specific text when it has none.
    val fallback = when (item.status) {
        ServiceFunctionStatus.UNSPECIFIED ->
            item.statusDetail ?: tr(StringKey.SERVICE_INFO_UNSPECIFIED)
        ServiceFunctionStatus.UNSUPPORTED_VEHICLE ->
            item.statusDetail ?: tr(StringKey.SERVICE_INFO_UNSUPPORTED_VEHICLE)
        ServiceFunctionStatus.ADAPTER_NOT_CAPABLE ->
            item.statusDetail ?: tr(StringKey.SERVICE_INFO_ADAPTER)
        ServiceFunctionStatus.VEHICLE_PROFILE_REQUIRED ->
            item.statusDetail ?: tr(StringKey.SERVICE_INFO_PROFILE_REQUIRED)
        ServiceFunctionStatus.BLOCKED ->
            item.statusDetail ?: tr(StringKey.SERVICE_INFO_BLOCKED)
        else ->
            item.statusDetail ?: tr(StringKey.SERVICE_INFO_DEFAULT)
    }

    // Back press, an outside tap and the confirm button all call onDismiss, so the caller cannot
    // tell them apart. No dismiss button is set.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            ConfirmDialogConfirmButton(onClick = onDismiss)
        },
        title = {
            Text(item.function.name.uppercase(), style = typography.h2)
        },
        text = {
            Text(
                text = fallback,
                color = colors.textMuted,
                style = typography.small
            )
        }
    )
}
