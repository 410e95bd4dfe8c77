package zenvolor.ui.servicefunctions

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

// State accessors used by the service functions screen.
private fun MutableState<PendingServiceAction?>.readPendingAction() = value

private fun MutableState<ServiceFunctionUiItem?>.readSelectedItem() = value

private fun MutableState<Boolean>.readFlag() = value

private fun MutableState<Boolean>.setFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<ServiceFunctionFilter>.readFilter() = value

/**
 * Checks run in this order: nothing executable, the expert gate, canExecute, then confirmation or
 * a direct run.
 */
private fun requestExecution(
    expertEnabled: Boolean,
    canExecute: (List<ServiceFunction>) -> Boolean,
    onExecute: (List<ServiceFunction>) -> Unit,
    selectedItem: MutableState<ServiceFunctionUiItem?>,
    expertPrompt: MutableState<Boolean>,
    pendingAction: MutableState<PendingServiceAction?>,
    items: List<ServiceFunctionUiItem>,
) {
    // Only executable items go on to run; the rest of the list is ignored from here on.
    val executable = items.filter { it.isExecutable }
    // Nothing runnable: show the first item instead.
    if (executable.isEmpty()) {
        // With an empty list this passes null.
        setSelectedItem(selectedItem, items.firstOrNull())
        return
    }
    // Expert-only functions ask for expert mode first.
    if (!expertEnabled && executable.any { it.function.requiresExpertMode }) {
        expertPrompt.setFlag(true)
        return
    }
    if (!canExecute(executable.map { it.function })) return
    // One item with a warning or needing confirmation holds back the whole batch, and nothing runs
    // until it is confirmed.
    if (executable.any { it.status == ServiceFunctionStatus.AVAILABLE_WITH_WARNING || it.function.requiresConfirmation }) {
        setPendingAction(pendingAction, PendingServiceAction(executable))
    } else {
        onExecute(executable.map { it.function })
    }
}

private fun dismissAndInvoke(
    state: MutableState<Boolean>,
    action: () -> Unit,
) {
    // The flag drops before the action runs, so the action may raise it again.
    state.setFlag(false)
    action()
}

private fun confirmPendingAction(
    action: PendingServiceAction,
    pendingAction: MutableState<PendingServiceAction?>,
    confirm: (List<ServiceFunction>, String, () -> Unit) -> Unit,
    onExecute: (List<ServiceFunction>) -> Unit,
) {
    // Cleared before confirm is called, so the pending state is gone whether or not the callback
    // ever fires.
    setPendingAction(pendingAction, null)
    // Execution happens only if confirm invokes this callback.
    confirm(action.items.map { it.function }, action.confirmationText) {
        action.runPendingAction(onExecute)
    }
}

private fun PendingServiceAction.runPendingAction(dispatch: (List<ServiceFunction>) -> Unit) {
    dispatch(items.map { it.function })
}

@Composable
private fun ServiceFilterRow(
    current: ServiceFunctionFilter,
    onSelect: (ServiceFunctionFilter) -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(spacing.xs2),
        verticalAlignment = Alignment.Top,
    ) {
        val filters = listOf(
            ServiceFunctionFilter.ALL to tr(StringKey.SERVICE_FILTER_ALL),
            ServiceFunctionFilter.SUPPORTED to tr(StringKey.SERVICE_FILTER_SUPPORTED),
            ServiceFunctionFilter.UNSPECIFIED to tr(StringKey.SERVICE_FILTER_UNSPECIFIED),
            ServiceFunctionFilter.BLOCKED to tr(StringKey.SERVICE_FILTER_BLOCKED),
        )
        filters.forEach { (filter, label) ->
            val active = filter == current
            Text(
                text = label,
                style = typography.label,
                color = if (active) colors.textPrimary else colors.textMuted,
                modifier = Modifier
                    .testTag("sf-filter-${filter.name}")
                    .border(
                        BorderStroke(1.dp, if (active) colors.textPrimary else colors.divider),
                        RoundedCornerShape(4.dp),
                    )
                    .clickable { onSelect(filter) }
                    .padding(horizontal = spacing.sm, vertical = spacing.xs),
            )
        }
    }
}

@Composable
private fun ServiceExecutionLog(lines: List<String>) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag("sf-execution-log")
            .border(BorderStroke(1.dp, colors.divider), RoundedCornerShape(4.dp))
            .background(colors.surface, RoundedCornerShape(4.dp))
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        verticalArrangement = Arrangement.spacedBy(spacing.xs2),
    ) {
        Text(
            text = tr(StringKey.SERVICE_RESULT_LOG),
            style = typography.label,
            color = colors.textMuted,
        )
        lines.forEach { line ->
            Text(
                text = line,
                style = typography.small,
                color = if (line.startsWith("FAILED:") || line.startsWith("BLOCKED:")) {
                    colors.stored
                } else {
                    colors.textPrimary
                },
            )
        }
    }
}
