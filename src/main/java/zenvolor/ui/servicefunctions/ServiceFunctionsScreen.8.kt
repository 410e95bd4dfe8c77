package zenvolor.ui.servicefunctions

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorTypography

// This part of the screen file holds small helpers: the dismiss button of the
// service function info dialog and the setter callbacks used by the main screen.
@Composable
private fun DismissInfoButton(
    onDismiss: () -> Unit,
    colors: ZenvoLorColors,
    typography: ZenvoLorTypography
) {
    // The click only calls onDismiss, so the caller decides what dismissing does.
    TextButton(onClick = onDismiss) {
        Text(text = tr(StringKey.SERVICE_DISMISS), color = colors.textPrimary, style = typography.label)
    }
}

/**
 * Passing null clears the pending action, and any composable reading this state recomposes after
 * the write.
 */
private fun MutableState<PendingServiceAction?>.setPendingAction(action: PendingServiceAction?) { value = action }

/**
 * A null item clears the selected info item.
 */
private fun MutableState<ServiceFunctionUiItem?>.setInfoItem(item: ServiceFunctionUiItem?) { value = item }

private fun MutableState<ServiceFunctionFilter>.selectFilter(filter: ServiceFunctionFilter) { value = filter }
