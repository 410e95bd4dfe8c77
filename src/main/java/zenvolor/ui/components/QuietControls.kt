/*
 * Provides themed Compose controls for panels and actions: a titled panel, a row of equal-width
 * action cells, single action buttons with an optional badge or locked look, a toggle row with a
 * switch, a destructive button and a plain section header. Every control reads colors, typography
 * and spacing from ZenvoLorTheme during composition. Most of them draw a 1dp divider-colored
 * border over a background with 4dp rounded corners. Where a click callback may be null, null
 * turns clicking off and greys the text. Click lambdas are wrapped in remember, keyed on their
 * inputs, so the wrapper is rebuilt only when those inputs change.
 */
package zenvolor.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * Lays out a header row with the title at the start and the optional headerAction pushed to the
 * end by SpaceBetween. The caller's content then runs in the same ColumnScope, so its children
 * stack below the header with spacing.sm between each of them.
 */
@Composable
fun SectionPanel(
    title: String,
    headerAction: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing

    // Border and background come before padding in the chain, so both cover the padded area and
    // the children sit spacing.md inside the outline.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, colors.divider, RoundedCornerShape(4.dp))
            .background(colors.surface, RoundedCornerShape(4.dp))
            .padding(spacing.md),
        verticalArrangement = Arrangement.spacedBy(spacing.sm),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = title, color = colors.textMuted, style = typography.label)
            headerAction?.invoke()
        }
        content()
    }
}

/**
 * Draws one cell per label, whatever the list size, and pairs each label with the onClicks entry
 * at the same index. A missing or null entry gives a disabled cell with textDisabled text. For
 * example, three labels and two callbacks leave the third cell unclickable, and any callbacks
 * beyond the label count are ignored.
 */
@Composable
fun TripleActionTile(
    labels: List<String>,
    onClicks: List<(() -> Unit)?>,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(IntrinsicSize.Min)
            .border(1.dp, colors.divider, RoundedCornerShape(4.dp))
            .background(colors.elevated, RoundedCornerShape(4.dp)),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        labels.forEachIndexed { index, label ->
            val onClick = onClicks.getOrNull(index)
            // Keyed on onClick, so the wrapper is rebuilt when the caller passes a new callback
            // and is reused otherwise. When onClick is null the wrapper does nothing, and
            // clickable is turned off anyway.
            val clickAction: () -> Unit = remember(onClick) { { onClick?.invoke() } }
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable(enabled = onClick != null, onClick = clickAction)
                    .padding(horizontal = spacing.sm, vertical = spacing.sm),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = label,
                    color = if (onClick == null) colors.textDisabled else colors.textPrimary,
                    textAlign = TextAlign.Center,
                    maxLines = 2,
                    style = typography.small,
                )
            }
            // Dividers go only between cells, so three labels give two spacers and a single label
            // gives none.
            if (index < labels.lastIndex) {
                Spacer(
                    modifier = Modifier
                        .fillMaxHeight()
                        .width(1.dp)
                        .background(colors.divider),
                )
            }
        }
    }
}

/**
 * Shorthand overload that always passes no badge and an unlocked state.
 */
@Composable
fun QuietActionButton(label: String, onClick: (() -> Unit)?) {
    QuietActionButtonContent(label = label, onClick = onClick, badge = null, locked = false)
}

@Composable
fun QuietActionButton(
    label: String,
    badge: String? = null,
    locked: Boolean = false,
    onClick: (() -> Unit)?,
) {
    QuietActionButtonContent(label = label, onClick = onClick, badge = badge, locked = locked)
}

/**
 * The locked flag changes only the look, using disabled text and the surface background instead of
 * elevated. Clicking is turned off only when onClick is null, so a locked button with a callback
 * still responds to taps.
 */
@Composable
private fun QuietActionButtonContent(
    label: String,
    onClick: (() -> Unit)?,
    badge: String?,
    locked: Boolean,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    val textColor = when {
        locked -> colors.textDisabled
        onClick == null -> colors.textDisabled
        else -> colors.textPrimary
    }
    // The remembered wrapper calls onClick only if it is not null, which lets clickable take a
    // non-null lambda even when the button is disabled.
    val clickHandler: () -> Unit = remember(onClick) { { onClick?.invoke() } }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .border(1.dp, colors.divider, RoundedCornerShape(4.dp))
            .background(if (locked) colors.surface else colors.elevated, RoundedCornerShape(4.dp))
            .clickable(enabled = onClick != null, onClick = clickHandler)
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(spacing.sm, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = label,
                color = textColor,
                textAlign = TextAlign.Center,
                style = typography.label,
            )
            // The badge appears after the label as a small bordered chip, always in textDisabled,
            // whether or not the button is locked.
            if (badge != null) {
                Text(
                    text = badge,
                    modifier = Modifier
                        .border(1.dp, colors.divider, RoundedCornerShape(3.dp))
                        .padding(horizontal = spacing.xs, vertical = spacing.xs2),
                    color = colors.textDisabled,
                    style = typography.small,
                )
            }
        }
    }
}

/**
 * Both the whole row and the Switch change the state. A tap on the row calls onCheckedChange with
 * the opposite of checked, and the Switch calls the same callback directly. When enabled is false,
 * both are turned off and the label column is faded.
 */
@Composable
fun QuietToggleTile(
    label: String,
    checked: Boolean,
    activeColor: Color,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
    subtitle: String? = null,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    val contentAlpha = if (enabled) 1f else 0.38f
    // Keyed on checked as well as the callback, so the closure never flips a stale value. With
    // checked = true, a row tap calls onCheckedChange(false).
    val onToggle: () -> Unit = remember(checked, onCheckedChange) { { onCheckedChange(!checked) } }
    // The alpha is 1 when enabled and 0.38 when disabled. It is applied through a remembered
    // graphicsLayer block only to the text column; the Switch gets its faded look from its own
    // disabled colors instead.
    val layerBlock: GraphicsLayerScope.() -> Unit = remember(contentAlpha) { { alpha = contentAlpha } }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .border(1.dp, colors.divider, RoundedCornerShape(4.dp))
            .background(colors.elevated, RoundedCornerShape(4.dp))
            .clickable(
                enabled = enabled,
                onClick = onToggle,
            )
            .padding(horizontal = spacing.md, vertical = spacing.xs),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier
                .weight(1f)
                .graphicsLayer(layerBlock),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                text = label,
                color = colors.textPrimary,
                style = typography.label,
            )
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = colors.textMuted,
                    style = typography.small,
                )
            }
        }
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = activeColor,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = colors.divider,
                disabledCheckedThumbColor = Color.White.copy(alpha = 0.65f),
                disabledCheckedTrackColor = activeColor.copy(alpha = 0.38f),
                disabledUncheckedThumbColor = Color.White.copy(alpha = 0.45f),
                disabledUncheckedTrackColor = colors.divider.copy(alpha = 0.38f),
            ),
        )
    }
}

/**
 * Always enabled, unlike the other buttons. The graphError color on the border and text is what
 * marks it apart from a normal action.
 */
@Composable
fun DestructiveQuietActionButton(label: String, onClick: () -> Unit) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    val clickHandler = remember(onClick) { { onClick() } }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .border(1.dp, colors.graphError, RoundedCornerShape(4.dp))
            .background(colors.elevated, RoundedCornerShape(4.dp))
            .clickable(
                onClick = clickHandler,
            )
            .padding(horizontal = spacing.md, vertical = spacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = colors.graphError,
            textAlign = TextAlign.Center,
            style = typography.label,
        )
    }
}

/**
 * Uses the same muted label style as the SectionPanel title, with small fixed padding instead of
 * theme spacing and no border or background.
 */
@Composable
fun SettingsSectionHeader(title: String) {
    Text(
        text = title,
        color = ZenvoLorTheme.colors.textMuted,
        style = ZenvoLorTheme.typography.label,
        modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 0.dp, bottom = 2.dp),
    )
}
