package zenvolor.ui.servicefunctions

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrivex.dashobd.safety.RiskLevel
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

@Composable
private fun riskLevelLabel(level: RiskLevel): String = tr(
    when (level) {
        RiskLevel.LOW -> StringKey.SERVICE_RISK_LOW
        RiskLevel.MEDIUM -> StringKey.SERVICE_RISK_MEDIUM
        RiskLevel.HIGH -> StringKey.SERVICE_RISK_HIGH
        // BLOCKED has no risk-specific key and reuses the filter label.
        RiskLevel.BLOCKED -> StringKey.SERVICE_FILTER_BLOCKED
    },
)

@Composable
private fun RiskChip(level: RiskLevel) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val color = when (level) {
        RiskLevel.MEDIUM -> colors.stored
        // HIGH is the same hue as MEDIUM at 80% alpha, so the two differ only by opacity. LOW and
        // BLOCKED fall through to the muted colour.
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
    // A single item shows its own name. Any other count, including zero, builds "prefix N suffix",
    // so first() is reached only when exactly one item exists.
    val title = if (action.items.size == 1) action.items.first().function.name
    else "${tr(StringKey.SERVICE_RUN_PREFIX)} ${action.items.size} ${tr(StringKey.SERVICE_RUN_SUFFIX)}"
    // For two items this gives "<prefix> A, B."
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
                ConfirmDialogConfirmButton(onConfirm,colors,typography)
        },
        dismissButton = {
                ConfirmDialogDismissButton(onDismiss,colors,typography)
        },
        title = { Text(title.uppercase(), style = typography.h2) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
                // The risk banner appears only for MEDIUM or HIGH. A LOW or BLOCKED maximum shows
                // none.
                if (highestRisk == RiskLevel.HIGH || highestRisk == RiskLevel.MEDIUM) {
                    Text(
                        "${tr(StringKey.SERVICE_RISK_PREFIX)} ${riskLevelLabel(highestRisk)}",
                        color = colors.stored,
                        style = typography.label,
                    )
                }
                Text(message, color = colors.textPrimary, style = typography.small)
                // Only the first item's warning is shown, even when several items run. A blank
                // warning is dropped.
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
