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

/**
 * EXPERIMENTAL counts as executable here, while the SUPPORTED filter leaves it out. UNSPECIFIED
 * and BLOCKED are the statuses that are not executable.
 */
private fun ServiceFunctionUiItem.isExecutable(): Boolean =
    status in setOf(
        ServiceFunctionStatus.AVAILABLE,
        ServiceFunctionStatus.AVAILABLE_WITH_WARNING,
        ServiceFunctionStatus.EXPERIMENTAL
    )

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

    var pendingAction by remember { mutableStateOf<PendingServiceAction?>(null) }
    var pendingInfoItem by remember { mutableStateOf<ServiceFunctionUiItem?>(null) }
    var showServiceTesterDialog by remember { mutableStateOf(false) }
    var selectedFilter by remember { mutableStateOf(ServiceFunctionFilter.ALL) }

    // plusPaid only picks the banner. Row clicks check commercialAccess.plusAllowed directly.
    val plusPaid = paidFeaturePresentation(
        tr(StringKey.SETTINGS_PLUS),
        commercialAccess.plusAllowed
    )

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

        ServiceCoverageSummary(
            itemsByCategory = itemsByCategory
        )

        ServiceFilterRow(
            selected = selectedFilter,
            onSelected = { selectedFilter = it }
        )

        if (isExecuting) {
            Text(
                text = tr(StringKey.SERVICE_EXECUTING),
                color = colors.info,
                style = typography.small
            )
        }

        if (executionLog.isNotEmpty()) {
            ServiceExecutionLog(executionLog = executionLog)
        }

        // A null VIN shows the unavailable text, and refresh stays available.
        ServiceInfoRow(
            label = tr(StringKey.SERVICE_READ_VIN),
            value = vinValue ?: tr(StringKey.SERVICE_VIN_UNAVAILABLE),
            onRefresh = onRefreshVin
        )
        ServiceInfoRow(
            label = tr(StringKey.SERVICE_READ_MILEAGE),
            value = mileageValue ?: tr(StringKey.SERVICE_MILEAGE_UNAVAILABLE),
            onRefresh = onRefreshMileage
        )

        val filteredItemsByCategory = itemsByCategory
            .mapValues { (_, items) ->
                items.filter { item ->
                    when (selectedFilter) {
                        ServiceFunctionFilter.ALL -> true
                        // EXPERIMENTAL items appear only under ALL.
                        ServiceFunctionFilter.SUPPORTED -> item.status == ServiceFunctionStatus.AVAILABLE ||
                            item.status == ServiceFunctionStatus.AVAILABLE_WITH_WARNING
                        ServiceFunctionFilter.UNSPECIFIED -> item.status == ServiceFunctionStatus.UNSPECIFIED
                        ServiceFunctionFilter.BLOCKED -> item.status == ServiceFunctionStatus.BLOCKED
                    }
                }
            }
            .filterValues { it.isNotEmpty() }

        // This is true when itemsByCategory is empty or when the filter removes every item in
        // every category.
        if (filteredItemsByCategory.isEmpty()) {
            Text(
                text = tr(StringKey.SERVICE_NO_MATCH_FILTER),
                color = colors.textMuted,
                style = typography.small
            )
        } else {
            // Walking the enum entries shows categories in declaration order, whatever order the
            // map has.
            ServiceFunctionCategory.entries.forEach { category ->
                val items = filteredItemsByCategory[category].orEmpty()
                if (items.isNotEmpty()) {
                    CategoryHeader(category = category, items = items)

                    // A blank module id falls into "GENERAL". Uppercasing merges case variants, so
                    // "ecu" and "ECU" form one group.
                    val grouped = items.groupBy { item ->
                        item.function.targetModuleId.ifBlank { "GENERAL" }.uppercase()
                    }
                    // With a single module group, its rows appear without a sub-header.
                    val showGroupHeaders = grouped.size > 1

                    // moduleSortKey sets the primary order. The module id breaks ties so equal
                    // keys keep a stable order.
                    grouped.entries
                        .sortedWith(compareBy<Map.Entry<String, List<ServiceFunctionUiItem>>>(
                            { moduleSortKey(it.key) }, { it.key }
                        ))
                        .forEach { (moduleId, groupItems) ->
                            if (showGroupHeaders) {
                                ModuleSubHeader(moduleId = moduleId)
                            }
                            groupItems.forEach { item ->
                                ServiceFunctionRow(
                                    item = item,
                                    onClick = {
                                        if (commercialAccess.plusAllowed) {
                                            // Without Plus the click does nothing. The last
                                            // argument marks the row as locked.
                                            serviceFunctionsScreenRequestExecution(
                                                isExpertModeActive = isExpertModeActive,
                                                onPrepareExecution = onPrepareExecution,
                                                onExecuteFunctions = onExecuteFunctions,
                                                onShowExpertDialog = { showServiceTesterDialog = true },
                                                onShowInfoItem = { pendingInfoItem = it },
                                                onSetPendingAction = { pendingAction = it },
                                                functions = listOf(item)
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

    // This opens when execution is requested outside expert mode.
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
                    // The dialog closes before expert mode is requested.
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

    // onPrepareExecution is not called on this path. Execution is handed to onConfirmAndExecute as
    // a callback, and the dialog clears either way.
    pendingAction?.let { action ->
        ServiceFunctionConfirmDialog(
            action = action,
            onConfirm = {
                onConfirmAndExecute(
                    action.functions,
                    action.confirmationText,
                    { onExecuteFunctions(action.functions) }
                )
                pendingAction = null
            },
            onDismiss = { pendingAction = null }
        )
    }

    pendingInfoItem?.let { item ->
        ServiceFunctionInfoDialog(
            item = item,
            onDismiss = { pendingInfoItem = null }
        )
    }

    // Prompt asking the user to perform a manual action and acknowledge it.
    if (pendingUserAction != null) {
        // This stays visible until the caller sets pendingUserAction back to null. Acknowledging
        // only reports through onAcknowledgeUserAction.
        UserActionPromptDialog(
            prompt = pendingUserAction,
            onAcknowledge = onAcknowledgeUserAction
        )
    }
}

/**
 * The gates run in a fixed order, and each one stops the request early: expert mode, then
 * do-not-execute risk, then confirmation, then preparation. A function missing from
 * serviceFunctionLookup passes both the risk check and the confirmation check.
 */
private fun serviceFunctionsScreenRequestExecution(
    isExpertModeActive: Boolean,
    onPrepareExecution: (List<ServiceFunction>) -> Boolean,
    onExecuteFunctions: (List<ServiceFunction>) -> Unit,
    onShowExpertDialog: () -> Unit,
    onShowInfoItem: (ServiceFunctionUiItem) -> Unit,
    onSetPendingAction: (PendingServiceAction?) -> Unit,
    functions: List<ServiceFunction>
) {
    // This check comes first, so the info and confirmation dialogs only appear in expert mode.
    if (!isExpertModeActive) {
        onShowExpertDialog()
        return
    }

    // A single DO_NOT_EXECUTE function blocks the whole batch. Only the first such item is shown.
    val infoItem = functions.firstNotNullOfOrNull { fn ->
        val item = serviceFunctionLookup[fn.key]
        if (item != null && item.riskLevel == ServiceFunctionRiskLevel.DO_NOT_EXECUTE) item else null
    }
    if (infoItem != null) {
        onShowInfoItem(infoItem)
        return
    }

    // The first confirmation text found is used for the whole batch. Other functions that need
    // confirmation do not add their own text.
    val confirmationText = functions.firstNotNullOfOrNull { fn ->
        val item = serviceFunctionLookup[fn.key]
        if (item != null && item.requiresConfirmation) {
            item.confirmationText
        } else null
    }
    if (confirmationText != null) {
        onSetPendingAction(
            PendingServiceAction(
                functions = functions,
                confirmationText = confirmationText
            )
        )
        return
    }

    // If preparation returns false, nothing runs and no dialog opens.
    if (onPrepareExecution(functions)) {
        onExecuteFunctions(functions)
    }
}
