package zenvolor.ui.servicefunctions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welrivex.dashobd.safety.RiskLevel
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme
import java.util.Locale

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
    // A locked row is never enabled, whatever its status.
    val enabled = !locked && item.status in setOf(
        ServiceFunctionStatus.AVAILABLE,
        ServiceFunctionStatus.AVAILABLE_WITH_WARNING,
        ServiceFunctionStatus.EXPERIMENTAL,
    )
    val textColor = if (enabled) colors.textPrimary else colors.textDisabled
    val statusLabel = when (item.status) {
        ServiceFunctionStatus.AVAILABLE -> tr(StringKey.SERVICE_FILTER_SUPPORTED)
        ServiceFunctionStatus.AVAILABLE_WITH_WARNING -> tr(StringKey.SERVICE_FILTER_SUPPORTED)
        ServiceFunctionStatus.UNSPECIFIED -> tr(StringKey.SERVICE_FILTER_UNSPECIFIED)
        ServiceFunctionStatus.BLOCKED -> tr(StringKey.SERVICE_FILTER_BLOCKED)
        // These statuses show a fixed symbol, not translated text.
        ServiceFunctionStatus.EXPERIMENTAL -> "?"
        ServiceFunctionStatus.UNSUPPORTED_VEHICLE -> "-"
        ServiceFunctionStatus.ADAPTER_NOT_CAPABLE -> "-"
        ServiceFunctionStatus.VEHICLE_PROFILE_REQUIRED -> "-"
    }
    // Statuses not listed here fall through to the disabled colour.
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
            // Risk chips appear only on enabled rows above LOW, so an unparsable risk level never
            // shows a chip.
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
        serviceFunctionDescriptionKey(item.function.name)?.let { key ->
            Text(
                text = tr(key),
                color = colors.textMuted,
                style = typography.small,
            )
        }
        // The expert-mode note shows regardless of status or lock.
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
    // Locale.ROOT keeps lowercasing independent of the device language; under a Turkish locale
    // "INSPECTION" would lowercase with dotless i and miss "inspection".
    val lower = name.lowercase(Locale.ROOT)
    // Keywords match as substrings anywhere in the name and the first matching branch wins, so
    // order decides overlaps: "Brake inspection" gets the oil text, and "DSG transmission fluid"
    // gets the DSG text, not the CVT one.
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
