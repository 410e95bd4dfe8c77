/*
 * Builds the settings dialogs for the BMW EDIABAS data: an information dialog with action buttons,
 * and a separate confirmation dialog for removal. The host passes a raw status string, and two
 * private helpers turn it into translated text and a theme color. The same string feeds both
 * helpers, so each helper falls back on its own when the status is unknown. Neither dialog holds
 * any state, and every button only calls back to the host.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import zenvolor.ui.components.DestructiveQuietActionButton
import zenvolor.ui.components.QuietActionButton
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

// Dialog showing the BMW EDIABAS data status: status, counts, fingerprint,
// declared platforms and a privacy note.
//
// All actions are dispatched through callbacks so the host drives
// import, revalidation and the remove confirmation. The component stays
// presentational apart from owning a small amount of local formatting
// (status color, platform list).
@Composable
fun BmwEdiabasDataDialog(
    status: String,
    detail: String?,
    bmwPrgCount: Int,
    bmwGrpCount: Int,
    shortFingerprint: String?,
    declaredPlatforms: Set<String>,
    canRemove: Boolean,
    onDismiss: () -> Unit,
    onImport: () -> Unit,
    onRevalidate: () -> Unit,
    onRequestRemove: () -> Unit,
) {
    // The theme colors are read once here and passed to statusColor, which has no theme access of
    // its own.
    val colors = ZenvoLorTheme.colors
    // Tapping outside the dialog or pressing back calls onDismiss, which is the same effect as the
    // Close button.
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = colors.surface,
        title = {
            Text(
                tr(StringKey.BMW_EDIABAS_DATA_TITLE),
                style = ZenvoLorTheme.typography.h2,
                color = colors.textPrimary,
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The status line shows a label plus statusLabel's text, colored by statusColor,
                // so an unknown status such as "FOO" shows as raw "FOO" in the muted color.
                Text(
                    buildString {
                        append(tr(StringKey.BMW_EDIABAS_STATUS_LABEL))
                        append(statusLabel(status))
                    },
                    style = ZenvoLorTheme.typography.body,
                    fontWeight = FontWeight.Medium,
                    color = statusColor(status, colors),
                )
                // A null, empty or whitespace-only detail is skipped entirely, so no blank row
                // takes up space.
                if (!detail.isNullOrBlank()) {
                    Text(
                        detail,
                        style = ZenvoLorTheme.typography.small,
                        color = colors.textMuted,
                    )
                }
                // This spacer sits between two 8.dp gaps, so the count block starts 20.dp below
                // the row above it.
                Spacer(Modifier.height(4.dp))
                // No separator is added between the label and the number, so any spacing must come
                // from the translated label text.
                Text(
                    buildString {
                        append(tr(StringKey.BMW_EDIABAS_PRG_COUNT_LABEL))
                        append(bmwPrgCount)
                    },
                    style = ZenvoLorTheme.typography.small,
                    color = colors.textMuted,
                )
                Text(
                    buildString {
                        append(tr(StringKey.BMW_EDIABAS_GRP_COUNT_LABEL))
                        append(bmwGrpCount)
                    },
                    style = ZenvoLorTheme.typography.small,
                    color = colors.textMuted,
                )
                // Only null hides the fingerprint row; an empty string still shows the label with
                // nothing after it.
                if (shortFingerprint != null) {
                    Text(
                        buildString {
                            append(tr(StringKey.BMW_EDIABAS_FINGERPRINT_LABEL))
                            append(shortFingerprint)
                        },
                        style = ZenvoLorTheme.typography.small,
                        color = colors.textMuted,
                    )
                }
                // Sorting makes the order independent of the Set's iteration order: {"b", "A",
                // "a"} becomes "A, a, b", because String ordering is case-sensitive.
                val platformLine =
                    if (declaredPlatforms.isEmpty()) {
                        tr(StringKey.BMW_EDIABAS_DECLARED_PLATFORMS_NONE)
                    } else {
                        tr(StringKey.BMW_EDIABAS_DECLARED_PLATFORMS_LABEL) +
                            declaredPlatforms.sorted().joinToString(", ")
                    }
                Text(
                    platformLine,
                    style = ZenvoLorTheme.typography.small,
                    color = colors.textMuted,
                )
                // This extra spacer sets the privacy note apart from the data rows.
                Spacer(Modifier.height(4.dp))
                Text(
                    tr(StringKey.BMW_EDIABAS_PRIVACY_NOTE),
                    style = ZenvoLorTheme.typography.small,
                    color = colors.textDisabled,
                )
            }
        },
        confirmButton = {
            Column(
                modifier = Modifier.padding(bottom = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // All actions are stacked in the confirmButton slot and the dismissButton slot is
                // left unused, so the buttons render as one vertical column.
                QuietActionButton(
                    label = tr(StringKey.BMW_EDIABAS_IMPORT_REPLACE_BUTTON),
                    onClick = onImport,
                )
                QuietActionButton(
                    label = tr(StringKey.BMW_EDIABAS_REVALIDATE_BUTTON),
                    onClick = onRevalidate,
                )
                // The click only reports a removal request to the host; nothing is removed by this
                // dialog.
                if (canRemove) {
                    DestructiveQuietActionButton(
                        label = tr(StringKey.BMW_EDIABAS_REMOVE_BUTTON),
                        onClick = onRequestRemove,
                    )
                }
                // Close uses the same onDismiss callback as onDismissRequest, so the host sees one
                // path for every way of leaving the dialog.
                QuietActionButton(
                    label = tr(StringKey.BMW_EDIABAS_CLOSE_BUTTON),
                    onClick = onDismiss,
                )
            }
        },
    )
}

// Confirmation dialog shown before the BMW EDIABAS data is removed.
@Composable
fun BmwEdiabasDataRemoveConfirmDialog(
    onConfirm: () -> Unit,
    onCancel: () -> Unit,
) {
    val colors = ZenvoLorTheme.colors
    // Dismissing by an outside tap or back calls onCancel, so only the Remove button can ever
    // reach onConfirm.
    AlertDialog(
        onDismissRequest = onCancel,
        containerColor = colors.surface,
        title = {
            Text(
                tr(StringKey.BMW_EDIABAS_REMOVE_CONFIRM_TITLE),
                color = colors.textPrimary,
            )
        },
        text = {
            Text(
                tr(StringKey.BMW_EDIABAS_REMOVE_CONFIRM_BODY),
                color = colors.textMuted,
            )
        },
        confirmButton = {
            DestructiveQuietActionButton(
                label = tr(StringKey.BMW_EDIABAS_REMOVE_BUTTON),
                onClick = onConfirm,
            )
        },
        dismissButton = {
            QuietActionButton(
                label = tr(StringKey.BMW_EDIABAS_CANCEL_BUTTON),
                onClick = onCancel,
            )
        },
    )
}

/**
 * Matching is exact and case-sensitive, so "ready" falls through to else and is shown unchanged.
 */
@androidx.compose.runtime.Composable
private fun statusLabel(status: String): String =
    when (status) {
        "NOT_INSTALLED" -> tr(StringKey.BMW_EDIABAS_STATUS_NOT_INSTALLED)
        "INSTALLING" -> tr(StringKey.BMW_EDIABAS_STATUS_INSTALLING)
        "VALIDATING" -> tr(StringKey.BMW_EDIABAS_STATUS_VALIDATING)
        "READY" -> tr(StringKey.BMW_EDIABAS_STATUS_READY)
        "PARTIALLY_READY" -> tr(StringKey.BMW_EDIABAS_STATUS_PARTIALLY_READY)
        "INCOMPATIBLE" -> tr(StringKey.BMW_EDIABAS_STATUS_INCOMPATIBLE)
        "INVALID" -> tr(StringKey.BMW_EDIABAS_STATUS_INVALID)
        "IMPORT_FAILED" -> tr(StringKey.BMW_EDIABAS_STATUS_IMPORT_FAILED)
        else -> status
    }

/**
 * The status strings here must stay in step with statusLabel. A status added to only one of the
 * two still gets a label but falls back to textMuted, as NOT_INSTALLED already does by design.
 */
private fun statusColor(
    status: String,
    colors: zenvolor.ui.theme.ZenvoLorColors,
): Color =
    when (status) {
        "READY" -> colors.ok
        "PARTIALLY_READY" -> colors.stored
        "IMPORT_FAILED", "INVALID", "INCOMPATIBLE" -> colors.active
        "INSTALLING", "VALIDATING" -> colors.info
        else -> colors.textMuted
    }
