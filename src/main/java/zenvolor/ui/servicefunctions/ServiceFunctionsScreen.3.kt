package zenvolor.ui.servicefunctions

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.welrivex.dashobd.servicefunctions.ServiceFunctionCategory
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

// Screen building blocks: a summary of how many service functions are
// supported, unspecified or blocked, and a row that shows a title, a value
// and a refresh action.

@Composable
private fun ServiceCoverageSummary(itemsByCategory: Map<ServiceFunctionCategory, List<ServiceFunctionUiItem>>) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    // Items from all categories are counted together. An item listed under two categories counts
    // twice, and an empty map shows zero for all three.
    val items = itemsByCategory.values.flatten()
    // AVAILABLE_WITH_WARNING counts as supported too. A status outside these four is counted in
    // none of the three totals.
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
        // Each label is the translated text, a space and the count. A count of 3 gives "<label>
        // 3".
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
 * One bordered row with a title, a muted value beneath it, and a refresh action on the right that
 * calls onRefresh when tapped.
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
        // The weight lets the title and value take whatever width the refresh action leaves, so
        // long text wraps instead of pushing the action off the row.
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
        // Clickable sits before padding, so the whole bordered area responds to taps, not only the
        // text.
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
