package zenvolor.ui.servicefunctions

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.welrivex.dashobd.servicefunctions.ServiceFunctionCategory
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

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
    // Items with no moduleId group under "GENERAL". The thenBy tiebreak is needed because a
    // TreeMap treats keys that compare equal as one key. Without it, PCM and ECM (both rank 0), or
    // any two unknown ids (both 50), would merge, and one group's items would be lost. Ties are
    // ordered by name, so "PCM" sorts after "ECM".
    val grouped = items
        .groupBy { it.category }
        .mapValues { (_, groupItems) ->
            groupItems.groupBy { it.moduleId ?: "GENERAL" }
                .toSortedMap(compareBy<String> { moduleSortKey(it) }.thenBy { it })
        }
    // Only these categories are rendered, in this order. Items in any other category never appear.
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

        // weight(1f) lets the list take whatever height the strips leave, so only the list
        // scrolls.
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
                // A category present with no items gets no header at all.
                if (categoryItems.isEmpty()) return@forEach
                // Lazy item keys must be unique within the list. The "cat-", "mod-" and "func-"
                // prefixes keep header and row keys apart.
                item(key = "cat-$category") {
                    CategoryHeader(category = category, items = categoryItems)
                }
                moduleMap.forEach { (moduleId, moduleItems) ->
                    item(key = "mod-$category-$moduleId") {
                        ModuleSubHeader(moduleId = moduleId)
                    }
                    // Row keys include the category, so the same function id can appear under two
                    // categories. A repeated persisted key within one category would repeat the
                    // key.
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

@Composable
fun CategoryHeader(
    category: ServiceFunctionCategory,
    items: List<ServiceFunctionUiItem>,
    modifier: Modifier = Modifier
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // AVAILABLE_WITH_WARNING counts as S. Any other status falls in none of the three counts, so
    // S+U+B can be less than the item count.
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

@Composable
private fun ModuleSubHeader(moduleId: String, modifier: Modifier = Modifier) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // Modules without a mapped label show their raw id uppercased, for example "hvac" shows as
    // "HVAC".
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
    // Matching ignores case, but grouping does not. "pcm" and "PCM" stay separate groups with the
    // same rank.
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
 * "GENERAL" here matches the fallback group name used for items with no moduleId.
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
