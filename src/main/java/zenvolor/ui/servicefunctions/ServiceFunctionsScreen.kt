/*
 * Draws a single scrolling Compose screen of vehicle service functions. It shows a coverage
 * summary, a status filter, VIN and mileage rows and an execution log, then lists the functions
 * grouped by category and, inside each category, by target module. A row tap goes through
 * requestExecution, which does one of five things: opens an info dialog for items that cannot run,
 * raises an expert-mode prompt, stops when the caller's onPrepareExecution refuses, queues a
 * PendingServiceAction for the confirm dialog, or sends the functions straight to
 * onExecuteFunctions. Dialog and filter state live in remembered MutableState holders, and the
 * screen passes those holders into plain helper functions that set them. Everything about the
 * vehicle and the running work arrives as parameters and leaves as callbacks.
 */
package zenvolor.ui.servicefunctions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.servicefunctions.ServiceFunctionCategory
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.entitlement.paidFeaturePresentation
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.testTag
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.ui.text.style.TextAlign
import com.welrivex.dashobd.safety.RiskLevel
import java.util.Locale
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorTypography

/**
 * Marks the three statuses that the tap path treats as runnable; every other status sends a tap to
 * the info dialog instead. ServiceFunctionRow builds the same set inline for its enabled look, so
 * the two must change together.
 */
private fun ServiceFunctionUiItem.isExecutable(): Boolean =
    status in setOf(
        ServiceFunctionStatus.AVAILABLE,
        ServiceFunctionStatus.AVAILABLE_WITH_WARNING,
        ServiceFunctionStatus.EXPERIMENTAL
    )

/**
 * Everything except dialog and filter state comes from the caller. By default onExecuteFunctions
 * calls onExecuteFunction once per function in list order, so a caller that only handles single
 * functions still gets batches dispatched. Categories missing from itemsByCategory, or with no
 * items left after filtering, are not drawn.
 */
@Composable
fun ServiceFunctionsScreen(
    commercialAccess: CommercialAccessPresentation = CommercialAccessPresentation(),
    isExpertModeActive: Boolean = false,
    onRequestExpertMode: () -> Unit,
    itemsByCategory: Map<ServiceFunctionCategory, List<ServiceFunctionUiItem>>,
    vinValue: String?,
    mileageValue: String?,
    onRefreshVin: () -> Unit,
    onRefreshMileage: () -> Unit,
    onExecuteFunction: (ServiceFunction) -> Unit,
    onExecuteFunctions: (List<ServiceFunction>) -> Unit = { functions ->
        functions.forEach { onExecuteFunction(it) }
    },
    onPrepareExecution: (List<ServiceFunction>) -> Boolean,
    onConfirmAndExecute: (List<ServiceFunction>, String, () -> Unit) -> Unit,
    isExecuting: Boolean = false,
    executionLog: List<String> = emptyList(),
    pendingUserAction: String? = null,
    onAcknowledgeUserAction: () -> Unit,
    modifier: Modifier = Modifier
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing

    // The holders are kept next to their delegated vars because requestExecution and
    // confirmPendingAction receive the holders themselves and write to them. A write through
    // either the holder or the var changes the same state and recomposes the screen. A non-null
    // pending action shows the confirm dialog, and a non-null info item shows the info dialog.
    val pendingActionState = remember { mutableStateOf<PendingServiceAction?>(null) }
    var pendingAction by pendingActionState
    val pendingInfoItemState = remember { mutableStateOf<ServiceFunctionUiItem?>(null) }
    var pendingInfoItem by pendingInfoItemState
    val showServiceTesterDialogState = remember { mutableStateOf(false) }
    var showServiceTesterDialog by showServiceTesterDialogState
    // Only the filter row's lambda writes the filter, so a delegate is enough. These states use
    // plain remember, so the filter and any open dialog go back to their defaults when the
    // composition is recreated.
    var selectedFilter by remember { mutableStateOf(ServiceFunctionFilter.ALL) }

    // Only plusPaid.locked is read here, and it only chooses which banner is shown. Whether a tap
    // does anything is decided from commercialAccess.plusAllowed inside the row callback.
    val plusPaid = paidFeaturePresentation(
        tr(StringKey.SETTINGS_PLUS),
        commercialAccess.plusAllowed
    )

    // The whole screen scrolls as one column, and every row is composed through forEach. The
    // padding comes after verticalScroll, so it scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(colors.bg)
            .verticalScroll(rememberScrollState())
            .padding(spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.md)
    ) {
        Text(
            text = tr(StringKey.DASHBOARD_SERVICE_FUNCTIONS),
            color = colors.textPrimary,
            style = typography.h1
        )


        if (plusPaid.locked) {
            Text(
                text = tr(StringKey.SERVICE_PLUS_REQUIRED_BANNER),
                color = colors.textMuted,
                style = typography.small
            )
        } else {
            Text(
                text = tr(StringKey.SERVICE_PLUS_ACTIVE_BANNER),
                color = colors.stored,
                style = typography.small
            )
        }

        // The summary gets the unfiltered map, so its numbers stay the same whichever filter is
        // active. The category headers below count only the filtered items.
        ServiceCoverageSummary(
            itemsByCategory = itemsByCategory
        )

        ServiceFilterRow(
            current = selectedFilter,
            onSelect = { selectedFilter = it }
        )

        if (isExecuting) {
            Text(
                text = tr(StringKey.SERVICE_EXECUTING),
                color = colors.info,
                style = typography.small
            )
        }

        // The log box is left out entirely while there are no lines.
        if (executionLog.isNotEmpty()) {
            ServiceExecutionLog(lines = executionLog)
        }

        // Only null counts as missing here: an empty string is shown as an empty value rather than
        // the unavailable text.
        ServiceInfoRow(
            title = tr(StringKey.SERVICE_READ_VIN),
            value = vinValue ?: tr(StringKey.SERVICE_VIN_UNAVAILABLE),
            onRefresh = onRefreshVin
        )
        ServiceInfoRow(
            title = tr(StringKey.SERVICE_READ_MILEAGE),
            value = mileageValue ?: tr(StringKey.SERVICE_MILEAGE_UNAVAILABLE),
            onRefresh = onRefreshMileage
        )

        // mapValues keeps every category key and filterValues then drops the categories that
        // became empty, so an empty result means no item anywhere matched. SUPPORTED covers
        // warnings but not EXPERIMENTAL. EXPERIMENTAL and the three unsupported statuses show only
        // under ALL. For example, a category holding AVAILABLE, EXPERIMENTAL and BLOCKED items
        // keeps just the AVAILABLE item under SUPPORTED.
        val filteredItemsByCategory = itemsByCategory
            .mapValues { (_, items) ->
                items.filter { item ->
                    when (selectedFilter) {
                        ServiceFunctionFilter.ALL -> true
                        ServiceFunctionFilter.SUPPORTED -> item.status == ServiceFunctionStatus.AVAILABLE ||
                            item.status == ServiceFunctionStatus.AVAILABLE_WITH_WARNING
                        ServiceFunctionFilter.UNSPECIFIED -> item.status == ServiceFunctionStatus.UNSPECIFIED
                        ServiceFunctionFilter.BLOCKED -> item.status == ServiceFunctionStatus.BLOCKED
                    }
                }
            }
            .filterValues { it.isNotEmpty() }

        if (filteredItemsByCategory.isEmpty()) {
            Text(
                text = tr(StringKey.SERVICE_NO_MATCH_FILTER),
                color = colors.textMuted,
                style = typography.small
            )
        } else {
            // Walking the enum entries instead of the map draws categories in declaration order,
            // whatever order the map's keys have.
            ServiceFunctionCategory.entries.forEach { category ->
                val items = filteredItemsByCategory[category].orEmpty()
                if (items.isNotEmpty()) {
                    CategoryHeader(category = category, items = items)

                    // A blank module id falls into "GENERAL", and every key is uppercased, so
                    // "tcm" and "TCM" land in one group. groupBy keeps the original item order
                    // within each group.
                    val grouped = items.groupBy { item ->
                        item.function.targetModuleId.ifBlank { "GENERAL" }.uppercase()
                    }
                    // A category whose items all share one module skips the sub-headers and lists
                    // its rows directly under the category header.
                    val showGroupHeaders = grouped.size > 1

                    // Groups are ordered by moduleSortKey first and by module id text on ties. For
                    // example, the keys XYZ, GENERAL, ABS and ECM come out as ECM (0), ABS (2),
                    // GENERAL (50), XYZ (50); GENERAL precedes XYZ alphabetically.
                    grouped.entries
                        .sortedWith(compareBy<Map.Entry<String, List<ServiceFunctionUiItem>>>(
                            { moduleSortKey(it.key) }, { it.key }
                        ))
                        .forEach { (moduleId, groupItems) ->
                            if (showGroupHeaders) {
                                ModuleSubHeader(moduleId = moduleId)
                            }
                            // Each tap passes a one-element list. Without plus access the tap does
                            // nothing, and the trailing positional argument marks the row as
                            // locked so that it renders greyed.
                            groupItems.forEach { item ->
                                ServiceFunctionRow(
                                    item = item,
                                    onTap = {
                                        if (commercialAccess.plusAllowed) {
                                            requestExecution(
                                                expertEnabled = isExpertModeActive,
                                                canExecute = onPrepareExecution,
                                                onExecute = onExecuteFunctions,
                                                selectedItem = pendingInfoItemState,
                                                expertPrompt = showServiceTesterDialogState,
                                                pendingAction = pendingActionState,
                                                items = listOf(item)
                                            )
                                        }
                                    },
                                    !commercialAccess.plusAllowed
                                )
                            }
                        }
                }
            }
        }
    }

    // requestExecution raises this flag. The settings button closes the dialog before calling
    // onRequestExpertMode, and the tapped function is not retried, so the user taps it again once
    // expert mode is on. confirmButton is empty, so the only actions are the inline settings
    // button and the dismiss button.
    if (showServiceTesterDialog) {
        AlertDialog(
            onDismissRequest = { showServiceTesterDialog = false },
            title = {
                Text(
                    text = tr(StringKey.SERVICE_EXPERT_DIALOG_TITLE),
                    color = colors.textPrimary,
                    style = typography.h2
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = tr(StringKey.SERVICE_EXPERT_DIALOG_TEXT_1),
                        color = colors.textPrimary,
                        style = typography.small
                    )
                    Text(
                        text = tr(StringKey.SERVICE_EXPERT_DIALOG_TEXT_2),
                        color = colors.textMuted,
                        style = typography.small
                    )
                    TextButton(
                        onClick = {
                            showServiceTesterDialog = false
                            onRequestExpertMode()
                        }
                    ) {
                        Text(
                            text = tr(StringKey.DASHBOARD_ACTION_OPEN_SETTINGS),
                            color = colors.textPrimary,
                            style = typography.label
                        )
                    }
                }
            },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { showServiceTesterDialog = false }) {
                    Text(
                        text = tr(StringKey.SERVICE_DISMISS),
                        color = colors.textMuted,
                        style = typography.label
                    )
                }
            },
            containerColor = colors.surface
        )
    }

    // Confirming goes through confirmPendingAction, which clears this state itself; dismissing
    // only clears it, and nothing runs.
    pendingAction?.let { action ->
        ServiceFunctionConfirmDialog(
            action = action,
            onConfirm = {
                confirmPendingAction(action, pendingActionState, onConfirmAndExecute, onExecuteFunctions)
            },
            onDismiss = { pendingAction = null }
        )
    }

    // Closing only clears the selected item; no callback reaches the caller.
    pendingInfoItem?.let { item ->
        ServiceFunctionInfoDialog(
            item = item,
            onDismiss = { pendingInfoItem = null }
        )
    }

    // Prompt asking the user to perform a manual action and acknowledge it.
    if (pendingUserAction != null) {
        // The screen never clears pendingUserAction itself. The dialog stays up until the caller
        // reacts to onAcknowledgeUserAction by passing null.
        UserActionPromptDialog(
            message = pendingUserAction,
            onContinue = onAcknowledgeUserAction
        )
    }
}

// State accessors used by the service functions screen.
private fun MutableState<PendingServiceAction?>.readPendingAction() = value

private fun MutableState<ServiceFunctionUiItem?>.readSelectedItem() = value

private fun MutableState<Boolean>.readFlag() = value

private fun MutableState<Boolean>.setFlag(value: Boolean) {
    this.value = value
}

private fun MutableState<ServiceFunctionFilter>.readFilter() = value

/**
 * The checks run in a fixed order, and each one can end the call. Non-runnable items in a mixed
 * list are dropped without notice: for the items BLOCKED x and AVAILABLE y, only y goes on.
 * onPrepareExecution is asked only after the expert check passes, and only about functions that
 * can run. When it returns false, nothing further happens here.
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
    val executable = items.filter { it.isExecutable() }
    // Nothing runnable: show the first item instead.
    if (executable.isEmpty()) {
        // This shows the first item even when several items cannot run. An empty list writes null,
        // which leaves no info dialog showing.
        selectedItem.setInfoItem(items.firstOrNull())
        return
    }
    // Expert-only functions ask for expert mode first.
    if (!expertEnabled && executable.any { it.function.requiresExpertMode }) {
        expertPrompt.setFlag(true)
        return
    }
    if (!canExecute(executable.map { it.function })) return
    // A single item with a warning status or requiresConfirmation puts the whole batch behind one
    // confirm dialog. Otherwise the batch runs at once through onExecute.
    if (executable.any { it.status == ServiceFunctionStatus.AVAILABLE_WITH_WARNING || it.function.requiresConfirmation }) {
        pendingAction.setPendingAction(PendingServiceAction(executable))
    } else {
        onExecute(executable.map { it.function })
    }
}

/**
 * Lowers the flag before running the action, so an action that raises the flag again leaves it
 * raised.
 */
private fun dismissAndInvoke(
    state: MutableState<Boolean>,
    action: () -> Unit,
) {
    state.setFlag(false)
    action()
}

/**
 * Clearing the state first closes the dialog whether confirm runs the functions at once, later or
 * not at all. confirm receives the functions, the action's confirmationText and a callback.
 * Whether and when the functions are dispatched depends on confirm calling that callback.
 */
private fun confirmPendingAction(
    action: PendingServiceAction,
    pendingAction: MutableState<PendingServiceAction?>,
    confirm: (List<ServiceFunction>, String, () -> Unit) -> Unit,
    onExecute: (List<ServiceFunction>) -> Unit,
) {
    pendingAction.setPendingAction(null)
    confirm(action.items.map { it.function }, action.confirmationText) {
        action.runPendingAction(onExecute)
    }
}

/**
 * Sends every item in the action. These were already narrowed to runnable items when the action
 * was created.
 */
private fun PendingServiceAction.runPendingAction(dispatch: (List<ServiceFunction>) -> Unit) {
    dispatch(items.map { it.function })
}

/**
 * Four chips in a fixed order. The chip equal to current is outlined and brightened, and tapping
 * the active chip only sets the same value again. Test tags use the enum name, for example
 * "sf-filter-BLOCKED".
 */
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

/**
 * The log lines are shown in the order given, inside a bordered box with a heading.
 */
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

// Screen building blocks: a summary of how many service functions are
// supported, unspecified or blocked, and a row that shows a title, a value
// and a refresh action.

@Composable
private fun ServiceCoverageSummary(itemsByCategory: Map<ServiceFunctionCategory, List<ServiceFunctionUiItem>>) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // Counts span all categories of the unfiltered map. EXPERIMENTAL and the three unsupported
    // statuses are counted nowhere, so the three numbers can add up to less than the total. Five
    // items with one EXPERIMENTAL among them give counts that sum to 4.
    val items = itemsByCategory.values.flatten()
    val supported = items.count {
        it.status == ServiceFunctionStatus.AVAILABLE ||
            it.status == ServiceFunctionStatus.AVAILABLE_WITH_WARNING
    }
    val unspecified = items.count { it.status == ServiceFunctionStatus.UNSPECIFIED }
    val blocked = items.count { it.status == ServiceFunctionStatus.BLOCKED }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, colors.divider), RoundedCornerShape(4.dp))
            .background(colors.surface, RoundedCornerShape(4.dp))
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = tr(StringKey.SERVICE_FILTER_SUPPORTED) + " " + supported,
            color = colors.ok,
            style = typography.label
        )
        Text(
            text = tr(StringKey.SERVICE_FILTER_UNSPECIFIED) + " " + unspecified,
            color = colors.textMuted,
            style = typography.label
        )
        Text(
            text = tr(StringKey.SERVICE_FILTER_BLOCKED) + " " + blocked,
            color = colors.stored,
            style = typography.label
        )
    }
}

/**
 * The weighted text column takes the free width and pushes the refresh chip to the end. A refresh
 * only fires the callback; the value changes when the caller passes a new one.
 */
@Composable
private fun ServiceInfoRow(
    title: String,
    value: String,
    onRefresh: () -> Unit
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .border(BorderStroke(1.dp, colors.divider), RoundedCornerShape(4.dp))
            .background(colors.surface, RoundedCornerShape(4.dp))
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(spacing.xs2)
        ) {
            Text(
                text = title,
                color = colors.textPrimary,
                style = typography.body
            )
            Text(
                text = value,
                color = colors.textMuted,
                style = typography.small
            )
        }
        Text(
            text = tr(StringKey.SERVICE_REFRESH),
            color = colors.textPrimary,
            style = typography.label,
            modifier = Modifier
                .border(BorderStroke(1.dp, colors.divider), RoundedCornerShape(4.dp))
                .clickable { onRefresh() }
                .padding(horizontal = spacing.sm, vertical = spacing.xs)
        )
    }
}

/**
 * Counts only the items it is given. On this screen those are the filtered items, so under the
 * BLOCKED filter a header reads "S 0  U 0  B n". Items with EXPERIMENTAL or an unsupported status
 * are counted under none of the three letters.
 */
@Composable
fun CategoryHeader(
    category: ServiceFunctionCategory,
    items: List<ServiceFunctionUiItem>,
    modifier: Modifier = Modifier
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    val available = items.count { it.status == ServiceFunctionStatus.AVAILABLE || it.status == ServiceFunctionStatus.AVAILABLE_WITH_WARNING }
    val unspecified = items.count { it.status == ServiceFunctionStatus.UNSPECIFIED }
    val blocked = items.count { it.status == ServiceFunctionStatus.BLOCKED }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(top = spacing.xs, bottom = spacing.xs2),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = category.displayName.uppercase(),
            color = colors.textMuted,
            style = typography.label
        )
        Text(
            text = "S ${available}  U ${unspecified}  B ${blocked}",
            color = colors.textMuted,
            style = typography.small
        )
    }
}

/**
 * Module ids that moduleGroupLabelKey knows get a translated label, including the "GENERAL" group;
 * any other id is shown uppercased.
 */
@Composable
private fun ModuleSubHeader(moduleId: String, modifier: Modifier = Modifier) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    val resId = moduleGroupLabelKey(moduleId)
    val label = resId?.let { tr(it) }
    Text(
        text = label ?: moduleId.uppercase(),
        modifier = modifier.padding(top = spacing.xs2),
        color = colors.textMuted,
        style = typography.small
    )
}

// Sort order: logical vehicle system (PCM/ECM → TCM → ABS → SRS → BCM). Unknown ids at end.
private fun moduleSortKey(moduleId: String): Int {
    // Uppercases again, so raw ids sort correctly too. Every unknown id shares 50 and is ordered
    // by the caller's tie-breaker.
    return when(moduleId.uppercase()) {
        "TCM" -> 1
        "ABS" -> 2
        "SRS" -> 3
        "BCM" -> 4
        "PCM", "ECM" -> 0
        else -> 50
    }
}

/**
 * Returns null for any id outside the seven listed; callers then fall back to showing the id
 * itself.
 */
fun moduleGroupLabelKey(moduleId: String): StringKey? {
    return when (moduleId.uppercase()) {
        "ECM" -> StringKey.SERVICE_MODULE_ECM
        "PCM" -> StringKey.SERVICE_MODULE_PCM
        "SRS" -> StringKey.SERVICE_MODULE_SRS
        "ABS" -> StringKey.SERVICE_MODULE_ABS
        "BCM" -> StringKey.SERVICE_MODULE_BCM
        "TCM" -> StringKey.SERVICE_MODULE_TCM
        "GENERAL" -> StringKey.SERVICE_MODULE_GENERAL
        else -> null
    }
}

/**
 * enabled only changes colours and whether the risk chip appears. The row stays clickable in every
 * state, which is how taps on rows that cannot run reach requestExecution and open the info
 * dialog.
 */
@Composable
fun ServiceFunctionRow(
    item: ServiceFunctionUiItem,
    onTap: () -> Unit,
    locked: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // An unparsable risk level is shown as LOW.
    val risk = runCatching { item.function.parsedRiskLevel }.getOrNull() ?: RiskLevel.LOW
    val enabled = !locked && item.status in setOf(
        ServiceFunctionStatus.AVAILABLE,
        ServiceFunctionStatus.AVAILABLE_WITH_WARNING,
        ServiceFunctionStatus.EXPERIMENTAL,
    )
    val textColor = if (enabled) colors.textPrimary else colors.textDisabled
    // The when names all eight statuses with no else, so adding a status to the enum makes this
    // stop compiling until the status gets a label here.
    val statusLabel = when (item.status) {
        ServiceFunctionStatus.AVAILABLE -> tr(StringKey.SERVICE_FILTER_SUPPORTED)
        ServiceFunctionStatus.AVAILABLE_WITH_WARNING -> tr(StringKey.SERVICE_FILTER_SUPPORTED)
        ServiceFunctionStatus.UNSPECIFIED -> tr(StringKey.SERVICE_FILTER_UNSPECIFIED)
        ServiceFunctionStatus.BLOCKED -> tr(StringKey.SERVICE_FILTER_BLOCKED)
        ServiceFunctionStatus.EXPERIMENTAL -> "?"
        ServiceFunctionStatus.UNSUPPORTED_VEHICLE -> "-"
        ServiceFunctionStatus.ADAPTER_NOT_CAPABLE -> "-"
        ServiceFunctionStatus.VEHICLE_PROFILE_REQUIRED -> "-"
    }
    // A warning and a block share a colour; only the label tells them apart.
    val statusColor = when (item.status) {
        ServiceFunctionStatus.AVAILABLE -> colors.ok
        ServiceFunctionStatus.AVAILABLE_WITH_WARNING -> colors.stored
        ServiceFunctionStatus.UNSPECIFIED -> colors.textMuted
        ServiceFunctionStatus.BLOCKED -> colors.stored
        ServiceFunctionStatus.EXPERIMENTAL -> colors.info
        else -> colors.textDisabled
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .testTag("sf-row-${item.function.id}")
            .border(BorderStroke(1.dp, colors.divider), RoundedCornerShape(4.dp))
            .background(colors.surface, RoundedCornerShape(4.dp))
            .clickable { onTap() }
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        verticalArrangement = Arrangement.spacedBy(spacing.xs2),
    ) {
        Row(
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = item.function.name,
                modifier = Modifier.weight(1f),
                color = textColor,
                style = typography.body,
            )
            // Rows with an unparsable risk level count as LOW and never show a chip.
            if (enabled && risk != RiskLevel.LOW) {
                RiskChip(risk)
            }
            Text(
                text = statusLabel,
                color = statusColor,
                textAlign = TextAlign.End,
                style = typography.label,
            )
        }
        // The description is chosen by keywords in the function's name, not by its id.
        serviceFunctionDescriptionKey(item.function.name)?.let { key ->
            Text(
                text = tr(key),
                color = colors.textMuted,
                style = typography.small,
            )
        }
        // The expert marker reuses the expert dialog's title text, and the tag includes the
        // function id.
        if (item.function.requiresExpertMode) {
            Text(
                text = tr(StringKey.SERVICE_EXPERT_DIALOG_TITLE),
                modifier = Modifier.testTag("sf-expert-required-${item.function.id}"),
                color = colors.textMuted,
                style = typography.small,
            )
        }
    }
}

/**
 * Maps a service function name to the key of its description text, or null
 * when no known keyword appears in the name.
 */
fun serviceFunctionDescriptionKey(name: String): StringKey? {
    val lower = name.lowercase(Locale.ROOT)
    // The first matching branch wins, so the order matters. "Brake and battery check" maps to EPB
    // because brake is tested before battery, and "DSG transmission fluid" maps to DSG before CVT.
    // Matching is by substring, so "sas" or "egr" match anywhere inside a longer word. Lowercasing
    // with Locale.ROOT keeps the results the same whatever the device language.
    return when {
        lower.contains("oil") ||
            lower.contains("inspection") -> StringKey.SERVICE_DESC_OIL
        lower.contains("brake") ||
            lower.contains("epb") -> StringKey.SERVICE_DESC_EPB
        lower.contains("battery") ||
            lower.contains("bms") -> StringKey.SERVICE_DESC_BATTERY
        lower.contains("tpms") ||
            lower.contains("tire pressure") -> StringKey.SERVICE_DESC_TPMS
        lower.contains("steering angle") ||
            lower.contains("sas") -> StringKey.SERVICE_DESC_SAS
        lower.contains("dpf") ||
            lower.contains("egr") -> StringKey.SERVICE_DESC_DPF
        lower.contains("dsg") ||
            lower.contains("transmission relearn") -> StringKey.SERVICE_DESC_DSG
        lower.contains("throttle body") -> StringKey.SERVICE_DESC_THROTTLE
        lower.contains("fuel trim") ||
            lower.contains("emissions adaptation") -> StringKey.SERVICE_DESC_FUEL_TRIM
        lower.contains("cvt") ||
            lower.contains("transmission fluid") -> StringKey.SERVICE_DESC_CVT
        else -> null
    }
}

/**
 * The when covers every risk level. BLOCKED reuses the filter label rather than a risk-specific
 * text.
 */
@Composable
private fun riskLevelLabel(level: RiskLevel): String = tr(
    when (level) {
        RiskLevel.LOW -> StringKey.SERVICE_RISK_LOW
        RiskLevel.MEDIUM -> StringKey.SERVICE_RISK_MEDIUM
        RiskLevel.HIGH -> StringKey.SERVICE_RISK_HIGH
        RiskLevel.BLOCKED -> StringKey.SERVICE_FILTER_BLOCKED
    },
)

@Composable
private fun RiskChip(level: RiskLevel) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    // HIGH is the warning colour at 0.8 alpha and MEDIUM is the full colour; any other level is
    // muted. The border uses the chosen colour at 40% alpha.
    val color = when (level) {
        RiskLevel.MEDIUM -> colors.stored
        RiskLevel.HIGH -> colors.stored.copy(alpha = 0.8f)
        else -> colors.textMuted
    }
    Text(
        riskLevelLabel(level),
        color = color,
        style = typography.label,
        modifier = Modifier
            .border(BorderStroke(1.dp, color.copy(alpha = 0.4f)), RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
    )
}

/**
 * Builds its text from all items in the action. For a single item it uses the function's own name
 * and confirmationText; for several it uses a count and a joined name list.
 */
@Composable
private fun ServiceFunctionConfirmDialog(
    action: PendingServiceAction,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // Highest risk among the selected functions; unparsable levels are skipped.
    val highestRisk = action.items.mapNotNull { item ->
        runCatching { item.function.parsedRiskLevel }.getOrNull()
    }.maxByOrNull { it.ordinal } ?: RiskLevel.LOW
    val title = if (action.items.size == 1) action.items.first().function.name
    else "${tr(StringKey.SERVICE_RUN_PREFIX)} ${action.items.size} ${tr(StringKey.SERVICE_RUN_SUFFIX)}"
    val message = if (action.items.size == 1) action.items.first().function.confirmationText
    else buildString {
        append(tr(StringKey.SERVICE_WILL_RUN_PREFIX))
        append(" ")
        append(action.items.joinToString(", ") { it.function.name })
        append('.')
    }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
                ConfirmDialogConfirmButton(onConfirm)
        },
        dismissButton = {
                ConfirmDialogCancelButton(onDismiss)
        },
        title = { Text(title.uppercase(), style = typography.h2) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
                // The risk line appears only for MEDIUM or HIGH. A highest level of LOW or BLOCKED
                // shows no risk line.
                if (highestRisk == RiskLevel.HIGH || highestRisk == RiskLevel.MEDIUM) {
                    Text(
                        "${tr(StringKey.SERVICE_RISK_PREFIX)} ${riskLevelLabel(highestRisk)}",
                        color = colors.stored,
                        style = typography.label,
                    )
                }
                Text(message, color = colors.textPrimary, style = typography.small)
                // Only the first item's safetyWarning is shown, even when several items are
                // confirmed together; a null or blank warning shows nothing.
                action.items.firstOrNull()?.function?.safetyWarning?.takeIf { it.isNotBlank() }?.let { warning ->
                    Text(
                        "⚠ $warning",
                        color = colors.stored,
                        style = typography.small,
                    )
                }
            }
        },
    )
}

@Composable
private fun ConfirmDialogConfirmButton(onClick: () -> Unit) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    TextButton(onClick = onClick) {
        Text(tr(StringKey.SERVICE_CONFIRM), color = colors.textPrimary, style = typography.label)
    }
}

@Composable
private fun ConfirmDialogCancelButton(onClick: () -> Unit) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    TextButton(onClick = onClick) {
        Text(tr(StringKey.COMMON_CANCEL_CAPS), color = colors.textMuted, style = typography.label)
    }
}

/**
 * There is no dismiss button, and onContinue is handed over untouched. The screen shows this
 * dialog while pendingUserAction is non-null.
 */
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

/**
 * statusDetail takes priority for every status. For example, a BLOCKED item with no detail shows
 * the blocked text, but with a detail it shows that detail. The only button reuses the confirm
 * label and simply closes the dialog.
 */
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

// This part of the screen file holds small helpers: the dismiss button of the
// service function info dialog and the setter callbacks used by the main screen.
@Composable
private fun DismissInfoButton(
    onDismiss: () -> Unit,
    colors: ZenvoLorColors,
    typography: ZenvoLorTypography
) {
    // Colours and typography come in as arguments instead of being read from the theme inside the
    // function.
    TextButton(onClick = onDismiss) {
        Text(text = tr(StringKey.SERVICE_DISMISS), color = colors.textPrimary, style = typography.label)
    }
}

/**
 * Writing a non-null action makes the screen show the confirm dialog, and writing null closes it.
 */
private fun MutableState<PendingServiceAction?>.setPendingAction(action: PendingServiceAction?) { value = action }

/**
 * Writing a non-null item opens the info dialog for that item, and writing null closes it.
 */
private fun MutableState<ServiceFunctionUiItem?>.setInfoItem(item: ServiceFunctionUiItem?) { value = item }

private fun MutableState<ServiceFunctionFilter>.selectFilter(filter: ServiceFunctionFilter) { value = filter }
