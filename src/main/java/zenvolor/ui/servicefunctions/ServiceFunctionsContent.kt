/*
 * Decides how a requested batch of service functions proceeds and renders the service functions
 * list. The request path checks four things in a fixed order: expert mode, a blocked risk level, a
 * confirmation requirement, and a preparation step that must pass before execution. It reports
 * each outcome through a callback and returns at the first one that applies. The composable groups
 * the items by category and then by module, and places a legend strip and an optional feedback
 * strip above a lazy list. The `isBusy` flag is passed to every row so their actions are locked
 * while an action runs.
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

// Moved out of ServiceFunctionsScreen.kt unchanged: these two pieces name types no file holds
// (ServiceFunctionId, serviceFunctionLookup, ServiceFunctionRiskLevel, FunctionRow, StatusLegendStrip,
// ActionFeedbackStrip, categories OUTPUT_TEST..IMMOBILIZER) and nothing calls them; the file stays in build-excluded.txt.

private fun serviceFunctionsScreenRequestExecution(
    isExpertModeActive: Boolean,
    onPrepareExecution: (List<ServiceFunction>) -> Boolean,
    onExecuteFunctions: (List<ServiceFunction>) -> Unit,
    onShowExpertDialog: () -> Unit,
    onShowInfoItem: (ServiceFunctionUiItem) -> Unit,
    onSetPendingAction: (PendingServiceAction?) -> Unit,
    functions: List<ServiceFunction>
) {
    // Without expert mode, nothing else is checked, and even a batch that only holds informational
    // items just opens the expert dialog.
    if (!isExpertModeActive) {
        onShowExpertDialog()
        return
    }

    // A single function whose looked-up item is `DO_NOT_EXECUTE` stops the whole batch. Functions
    // with no lookup entry are skipped here and in the confirmation scan.
    val infoItem = functions.firstNotNullOfOrNull { fn ->
        val item = serviceFunctionLookup[fn.key]
        if (item != null && item.riskLevel == ServiceFunctionRiskLevel.DO_NOT_EXECUTE) item else null
    }
    // This check runs before the confirmation check, so a blocked function is reported even when
    // another function in the same batch needs confirmation.
    if (infoItem != null) {
        onShowInfoItem(infoItem)
        return
    }

    // Only the first confirmation text is kept. If two functions need confirmation, the user sees
    // one text, but it covers the whole list.
    val confirmationText = functions.firstNotNullOfOrNull { fn ->
        val item = serviceFunctionLookup[fn.key]
        if (item != null && item.requiresConfirmation) {
            item.confirmationText
        } else null
    }
    // The whole batch is parked as a pending action, not only the function that needs
    // confirmation, so confirming later runs all of them together.
    if (confirmationText != null) {
        onSetPendingAction(
            PendingServiceAction(
                functions = functions,
                confirmationText = confirmationText
            )
        )
        return
    }

    // Execution happens only if preparation returns true. On false, the batch is silently dropped
    // with no further callback.
    if (onPrepareExecution(functions)) {
        onExecuteFunctions(functions)
    }
}

/**
 * Service functions screen.
 *
 * - Status legend row with counts in the header strip.
 * - Category headers with S/U/B counters.
 * - Module sub-headers as small muted labels.
 * - Action chips with per-status colors (start/stop/on/off tinted).
 * - Busy/done/error feedback renders as a themed status strip above the list.
 *
 * @param isBusy true while an async service-function action is running —
 *               disables action chips so they cannot be double-tapped.
 * @param busyLabel current busy action label (shown in the feedback strip).
 * @param confirmationMessage completion/error message from the last async action.
 * @param isError outcome flag for [confirmationMessage].
 */
@Composable
fun ServiceFunctionsContent(
    items: List<ServiceFunctionUiItem>,
    onAction: (ServiceFunctionId, ServiceFunctionAction) -> Unit,
    modifier: Modifier = Modifier,
    activeTests: Set<ServiceFunctionId> = emptySet(),
    isBusy: Boolean = false,
    busyLabel: String? = null,
    confirmationMessage: String? = null,
    isError: Boolean = false,
    onDismissMessage: (() -> Unit)? = null
) {
    val spacing = ZenvoLorTheme.spacing
    // Items map category to module to list. A null `moduleId` is grouped under "GENERAL". Modules
    // are sorted by `moduleSortKey`, and ties fall back to the name, so two modules with equal
    // keys, "B" and "A", come out as "A" then "B".
    val grouped = items
        .groupBy { it.category }
        .mapValues { (_, groupItems) ->
            groupItems.groupBy { it.moduleId ?: "GENERAL" }
                .toSortedMap(compareBy<String> { moduleSortKey(it) }.thenBy { it })
        }
    // This list fixes both the display order and which categories appear at all. Items whose
    // category is not listed are grouped but never rendered.
    val categoryOrder = listOf(
        ServiceFunctionCategory.OUTPUT_TEST,
        ServiceFunctionCategory.SPECIAL_MODE,
        ServiceFunctionCategory.BASIC_SETTINGS,
        ServiceFunctionCategory.IMMOBILIZER,
    )
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(ZenvoLorTheme.colors.bgPrimary)
    ) {
        // Status strip: legend + active-test chip (top, always visible).
        StatusLegendStrip(
            activeTestCount = activeTests.size,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = spacing.md, vertical = spacing.xs2)
        )

        // Busy / outcome feedback from the async action manager.
        AnimatedVisibility(visible = isBusy || confirmationMessage != null) {
            // The strip is visible while busy or while a message is pending, so a finished
            // action's message stays until it is cleared by the caller.
            ActionFeedbackStrip(
                isBusy = isBusy,
                busyLabel = busyLabel,
                message = confirmationMessage,
                isError = isError,
                onDismiss = onDismissMessage,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = spacing.md, vertical = spacing.xs2)
            )
        }

        // `weight(1f)` gives the list whatever height remains below the two strips inside the
        // column.
        LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f),
            contentPadding = PaddingValues(
                horizontal = spacing.md, vertical = spacing.sm
            ),
            verticalArrangement = Arrangement.spacedBy(spacing.xs, Alignment.Top)
        ) {
            categoryOrder.forEach { category ->
                val moduleMap = grouped[category] ?: return@forEach
                val categoryItems = moduleMap.values.flatten()
                if (categoryItems.isEmpty()) return@forEach
                // Each key carries a prefix (`cat-`, `mod-`, `func-`), so header keys cannot clash
                // with row keys.
                item(key = "cat-$category") {
                    CategoryHeader(category = category, items = categoryItems)
                }
                // Modules are emitted in the sorted-map order built above, and each module's
                // sub-header comes before its rows.
                moduleMap.forEach { (moduleId, moduleItems) ->
                    item(key = "mod-$category-$moduleId") {
                        ModuleSubHeader(moduleId = moduleId)
                    }
                    // The function key includes the category, so the same `persistedKey` appearing
                    // in two categories still yields distinct list keys.
                    items(
                        moduleItems,
                        key = { item -> "func-$category-${item.spec.id.persistedKey()}" }
                    ) { item ->
                        FunctionRow(
                            item = item,
                            onAction = onAction,
                            isActive = item.spec.id in activeTests,
                            isInteractionLocked = isBusy
                        )
                    }
                }
            }
        }
    }
}

