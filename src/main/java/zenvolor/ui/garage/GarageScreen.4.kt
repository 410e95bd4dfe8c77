package zenvolor.ui.garage

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorColors
import zenvolor.ui.theme.ZenvoLorSpacing
import zenvolor.ui.theme.ZenvoLorTypography

// Content of the garage action sheet: the rename row, the duplicate and save-config rows,
// the optional VIN row and the delete row.
@Composable
private fun GarageActionSheetContent(
    unlocked: Boolean,
    typography: ZenvoLorTypography,
    colors: ZenvoLorColors,
    spacing: ZenvoLorSpacing,
    saveConfigLocked: Boolean,
    showVin: Boolean,
    onRename: () -> Unit,
    onDuplicate: () -> Unit,
    onSaveConfig: () -> Unit,
    onVin: () -> Unit,
    onDelete: () -> Unit
) {
    // Read once and reused for every row label.
    val plusSuffix = tr(StringKey.GARAGE_PLUS_SUFFIX)

    // Each row paints its own background, so the 1dp spacing leaves a thin strip of whatever is
    // behind the sheet between rows.
    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
        // Rename
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (unlocked) Modifier.clickable { onRename() } else Modifier)
                .background(colors.elevated)
                .padding(spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                Text(
                    garageActionSheetLockedLabel(plusSuffix, tr(StringKey.GARAGE_RENAME_LABEL)),
                    color = if (unlocked) colors.textPrimary else colors.textDisabled,
                    style = typography.label
                )
                // Subtitles stay muted whether or not the row is locked.
                Text(tr(StringKey.GARAGE_RENAME_SUB), color = colors.textMuted, style = typography.small)
            }
            // The chevron always uses the disabled colour, even when the row is clickable.
            Text(
                text = "›",
                color = colors.textDisabled,
                style = typography.body
            )
        }

        // Duplicate and save-config; a paid action is only enabled while unlocked
        val baseActions = listOf(
            Triple(tr(StringKey.GARAGE_DUPLICATE_LABEL), tr(StringKey.GARAGE_DUPLICATE_SUB), onDuplicate) to true,
            Triple(tr(StringKey.GARAGE_SAVE_CONFIG_LABEL), tr(StringKey.GARAGE_SAVE_CONFIG_SUB), onSaveConfig) to !saveConfigLocked
        )
        // Rows are drawn in list order, duplicate first, then save-config.
        for ((label, isPaid) in baseActions) {
            // Each list entry pairs a Triple of title, subtitle and handler with its paid flag.
            val (title, sub, onClick) = label
            // A row that is not paid stays clickable and primary-coloured whatever unlocked is;
            // only a paid row follows unlocked.
            val effectiveUnlocked = if (isPaid) unlocked else true
            // The clickable modifier is added only when the row is enabled, so a locked row has no
            // click handling or ripple at all. Because padding comes last, the click and
            // background area includes the padding.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (effectiveUnlocked) Modifier.clickable { onClick() } else Modifier)
                    .background(colors.elevated)
                    .padding(spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column {
                    Text(
                        garageActionLabel(title, plusSuffix, isPaid),
                        color = if (effectiveUnlocked) colors.textPrimary else colors.textDisabled,
                        style = typography.label
                    )
                    Text(sub, color = colors.textMuted, style = typography.small)
                }
                Text(
                    text = "›",
                    color = colors.textDisabled,
                    style = typography.body
                )
            }
        }

        // VIN autofill
        if (showVin) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (unlocked) Modifier.clickable { onVin() } else Modifier)
                    .background(colors.elevated)
                    .padding(spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                Column {
                    // Kotlin's uppercase() uses locale-invariant rules, so the result does not
                    // depend on the device locale.
                    val vinTitle = tr(StringKey.VIN_AUTOFILL_BUTTON).uppercase()
                    Text(
                        garageActionSheetLockedLabel(plusSuffix, vinTitle),
                        color = if (unlocked) colors.textPrimary else colors.textDisabled,
                        style = typography.label
                    )
                    Text(tr(StringKey.MODULES_VIN_LABEL), color = colors.textMuted, style = typography.small)
                }
                Text(
                    text = ">",
                    color = colors.textDisabled,
                    style = typography.body
                )
            }
        }

        // Delete
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .then(if (unlocked) Modifier.clickable { onDelete() } else Modifier)
                .background(colors.elevated)
                .padding(spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            Column {
                // The error colour marks delete only while it can be tapped; when locked it falls
                // back to the disabled colour like the other rows.
                val deleteColor = if (unlocked) colors.graphError else colors.textDisabled
                Text(
                    garageActionSheetLockedLabel(plusSuffix, tr(StringKey.GARAGE_DELETE_SLOT_LABEL)),
                    color = deleteColor,
                    style = typography.label
                )
                Text(tr(StringKey.GARAGE_DELETE_SLOT_SUB), color = colors.textMuted, style = typography.small)
            }
            Text(
                text = "›",
                color = colors.textDisabled,
                style = typography.body
            )
        }
    }
}
