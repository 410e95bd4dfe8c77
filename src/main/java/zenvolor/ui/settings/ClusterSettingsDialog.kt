/*
 * Shows the instrument-cluster settings dialog as a stateless Compose screen. The caller passes in
 * every setting value and receives every change through a callback, so the caller owns persistence
 * and undo history. The only local state chooses which secondary dialog appears on top: the
 * profile-slot dialog, the delete confirmation, the reset confirmation or the theme dialog. Both
 * paths that load a saved profile call onCreateRestorePoint with a translated label before
 * onLoadUserProfile, so a load can be rolled back. Destructive actions (reset, delete) only fire
 * from a confirmation dialog, never straight from the main list.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.components.DestructiveQuietActionButton
import zenvolor.ui.components.QuietActionButton
import zenvolor.ui.components.SettingsSectionHeader
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.ClusterGaugeLayout
import zenvolor.ui.state.UiPreferences
import zenvolor.ui.state.colorFromHex
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * Callbacks are invoked directly from click handlers, and the dialog does not wait for new
 * parameter values. After a toggle, for example, the checkbox shows the new state only once the
 * caller recomposes this function with an updated argument.
 */
@Composable
fun ClusterSettingsDialog(
    preferences: UiPreferences,
    commercialAccess: CommercialAccessPresentation = CommercialAccessPresentation(),
    clusterHudMode: Boolean,
    clusterNeedlesEnabled: Boolean,
    glowEnabled: Boolean,
    glowColorHex: String?,
    clusterUndoCount: Int,
    activeProfileIndex: Int?,
    isProfileOccupied: (Int) -> Boolean,
    onDismiss: () -> Unit,
    onSelectClusterPreset: (ClusterGaugeLayout) -> Unit,
    onSaveTheme: (UiPreferences) -> Unit,
    onSetClusterHudMode: (Boolean) -> Unit,
    onSetClusterNeedlesEnabled: (Boolean) -> Unit,
    onSaveGlowSettings: (Boolean, String?) -> Unit,
    onSetFoldTabletMode: (Boolean) -> Unit,
    onEditLayout: () -> Unit,
    onOpenClusterLayout: () -> Unit,
    onResetClusterDefaults: () -> Unit,
    onUndoClusterChange: () -> Boolean,
    onLoadUserProfile: (Int) -> Unit,
    onSaveUserProfile: (Int) -> Unit,
    onOverwriteUserProfile: (Int) -> Unit,
    onDeleteUserProfile: (Int) -> Unit,
    onCreateRestorePoint: (String) -> Unit
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    // Both colors use the theme default when colorFromHex yields null for the stored hex. So a
    // missing preference still gives readable text and a visible accent.
    val textColor = colorFromHex(preferences.textColorHex) ?: colors.textPrimary
    val accentColor = colorFromHex(preferences.graphColorHex) ?: colors.info
    val currentLayout = preferences.clusterGaugeLayout

    // These flags are remembered without keys, so they survive recomposition but reset to closed
    // whenever this dialog leaves composition.
    var showThemeDialog by remember { mutableStateOf(false) }
    var showResetDialog by remember { mutableStateOf(false) }
    // Holds the slot index (0 to 2) whose slot dialog is open, or null when none is open. The same
    // nullable-index pattern drives the delete confirmation below.
    var pendingProfileLoad by remember { mutableStateOf<Int?>(null) }
    var pendingProfileDelete by remember { mutableStateOf<Int?>(null) }
    // This label is resolved during composition and captured by both load paths. They pass it to
    // onCreateRestorePoint just before loading a profile.
    val restorePointLabel = tr(StringKey.CLUSTER_RESTORE_BEFORE_LOADING)
    // The undo count is appended to the label only when positive. With clusterUndoCount = 3 the
    // label becomes the translated text followed by " (3)"; with 0 it is the bare text.
    val undoLabel = if (clusterUndoCount > 0) {
        tr(StringKey.SETTINGS_UNDO_LAST_CHANGE) + " ($clusterUndoCount)"
    } else {
        tr(StringKey.SETTINGS_UNDO_LAST_CHANGE)
    }

    // The Boolean returned by onUndoClusterChange is discarded here. When there is nothing to
    // undo, the button receives a null handler instead of a lambda.
    val onUndoAction: (() -> Unit)? = if (clusterUndoCount > 0) {
        { onUndoClusterChange() }
    } else null

    // The confirm slot is left empty, so the close button and outside-dismiss both route to
    // onDismiss. Every actual change happens through the controls inside.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = textColor)
            }
        },
        title = {},
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // ── Presets ──
                ClusterPresetTiles(
                    selected = currentLayout,
                    activeColor = accentColor,
                    onSelect = onSelectClusterPreset
                )

                // ── User Profiles (3 slots) ──
                SettingsSectionHeader(tr(StringKey.CLUSTER_USER_PROFILES_HEADER))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // There are exactly three profile slots, indexed 0..2 internally and shown to
                    // the user as 1..3.
                    for (profileIndex in 0..2) {
                        val occupied = isProfileOccupied(profileIndex)
                        // A slot is highlighted only if it is both occupied and matches
                        // activeProfileIndex. An active index pointing at an empty slot therefore
                        // draws no highlight.
                        val active = occupied && activeProfileIndex == profileIndex
                        val borderColor = if (active) accentColor else colors.divider
                        // The active tile uses the accent color at 16% alpha as its fill, paired
                        // with a 2 dp border instead of 1 dp.
                        val bgColor = if (active) accentColor.copy(alpha = 0.16f) else colors.elevated
                        val statusText = if (occupied) tr(StringKey.CLUSTER_SAVED) else tr(StringKey.CLUSTER_EMPTY)
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .height(48.dp)
                                .border(if (active) 2.dp else 1.dp, borderColor, RoundedCornerShape(4.dp))
                                .background(bgColor, RoundedCornerShape(4.dp))
                                .clickable {
                                    // Tapping an occupied tile loads it at once, with no
                                    // confirmation, after creating a restore point. Tapping an
                                    // empty tile only opens the slot dialog, where saving happens.
                                    if (occupied) {
                                        onCreateRestorePoint(restorePointLabel)
                                        onLoadUserProfile(profileIndex)
                                    } else {
                                        pendingProfileLoad = profileIndex
                                    }
                                }
                                .padding(horizontal = 8.dp, vertical = 2.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "${profileIndex + 1}",
                                color = if (active) accentColor else colors.textPrimary,
                                style = typography.h2
                            )
                            Text(
                                text = statusText,
                                color = if (active) accentColor else colors.textMuted,
                                style = typography.label
                            )
                        }
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))

                // ── Appearance ──
                SettingsSectionHeader(tr(StringKey.CLUSTER_APPEARANCE_HEADER))

                // This only raises the flag; the theme dialog itself is composed at the end of
                // this function.
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_CHANGE_THEME),
                    onClick = { showThemeDialog = true }
                )

                ClusterToggleTile(
                    label = tr(StringKey.CLUSTER_HUD_MODE),
                    checked = clusterHudMode,
                    activeColor = accentColor,
                    onCheckedChange = onSetClusterHudMode
                )

                ClusterToggleTile(
                    label = tr(StringKey.CLUSTER_ANALOG_GAUGES),
                    checked = clusterNeedlesEnabled,
                    activeColor = accentColor,
                    onCheckedChange = onSetClusterNeedlesEnabled
                )

                // Flipping the glow toggle resends the current glowColorHex unchanged, so only the
                // enabled flag changes and the chosen color is kept.
                ClusterToggleTile(
                    label = tr(StringKey.SETTINGS_GAUGE_FACE_GLOW),
                    checked = glowEnabled,
                    activeColor = accentColor,
                    onCheckedChange = { enabled -> onSaveGlowSettings(enabled, glowColorHex) }
                )

                // Unlike the other toggles, this checked state is read from
                // preferences.clusterLandscapeHomeEnabled rather than from a dedicated parameter.
                ClusterToggleTile(
                    label = tr(StringKey.CLUSTER_FOLD_TABLET_MODE),
                    checked = preferences.clusterLandscapeHomeEnabled,
                    activeColor = accentColor,
                    onCheckedChange = onSetFoldTabletMode
                )

                Spacer(modifier = Modifier.height(4.dp))

                // ── Layout Management ──
                SettingsSectionHeader(tr(StringKey.CLUSTER_LAYOUT_HEADER))

                QuietActionButton(
                    label = tr(StringKey.SETTINGS_EDIT_LAYOUT),
                    onClick = onEditLayout
                )

                QuietActionButton(
                    label = tr(StringKey.SETTINGS_SAVE_LOAD_LAYOUT),
                    onClick = onOpenClusterLayout
                )

                Spacer(modifier = Modifier.height(4.dp))

                QuietActionButton(
                    label = undoLabel,
                    onClick = onUndoAction
                )

                // This only opens the reset confirmation; onResetClusterDefaults runs from that
                // dialog's confirm button.
                DestructiveQuietActionButton(
                    label = tr(StringKey.SETTINGS_RESET_TO_DEFAULTS),
                    onClick = { showResetDialog = true }
                )
            }
        }
    )

    // The slot dialog is composed after the main dialog, so it appears above it while
    // pendingProfileLoad is non-null.
    pendingProfileLoad?.let { profileIndex ->
        val occupied = isProfileOccupied(profileIndex)
        AlertDialog(
            onDismissRequest = { pendingProfileLoad = null },
            confirmButton = {},
            dismissButton = {
                TextButton(onClick = { pendingProfileLoad = null }) {
                    Text(tr(StringKey.SETTINGS_CLOSE), color = textColor)
                }
            },
            title = {
                Text(
                    tr(StringKey.CLUSTER_USER_PROFILE_TITLE) + " ${profileIndex + 1}"
                )
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        text = if (occupied) tr(StringKey.CLUSTER_SAVED) else tr(StringKey.CLUSTER_EMPTY),
                        color = colors.textMuted,
                        style = typography.small
                    )
                    if (occupied) {
                        // This mirrors the tile's direct-load path: restore point first, then
                        // load, then close this dialog.
                        QuietActionButton(
                            label = tr(StringKey.CLUSTER_LOAD_BUTTON),
                            onClick = {
                                onCreateRestorePoint(restorePointLabel)
                                onLoadUserProfile(profileIndex)
                                pendingProfileLoad = null
                            }
                        )
                    }
                    // One button covers both cases, calling onOverwriteUserProfile for an occupied
                    // slot and onSaveUserProfile for an empty one. Either way the dialog then
                    // closes.
                    QuietActionButton(
                        label = if (occupied) tr(StringKey.CLUSTER_OVERWRITE_BUTTON) else tr(StringKey.COMMON_SAVE_CAPS),
                        onClick = {
                            if (occupied) onOverwriteUserProfile(profileIndex) else onSaveUserProfile(profileIndex)
                            pendingProfileLoad = null
                        }
                    )
                    if (occupied) {
                        // Delete hands off rather than acting. It clears the slot state before
                        // setting the delete state, so the two dialogs never show at once and the
                        // profile is untouched until confirmed.
                        DestructiveQuietActionButton(
                            label = tr(StringKey.CLUSTER_DELETE_BUTTON),
                            onClick = {
                                pendingProfileLoad = null
                                pendingProfileDelete = profileIndex
                            }
                        )
                    }
                }
            }
        )
    }

    // Deletion happens only through the confirm button here. Cancel and outside-dismiss just clear
    // pendingProfileDelete.
    pendingProfileDelete?.let { profileIndex ->
        AlertDialog(
            onDismissRequest = { pendingProfileDelete = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteUserProfile(profileIndex)
                        pendingProfileDelete = null
                    }
                ) {
                    // The confirm label uses the graph error color to mark the action as
                    // destructive, matching the red title.
                    Text(tr(StringKey.CLUSTER_DELETE_BUTTON), color = colors.graphError)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingProfileDelete = null }) {
                    Text(tr(StringKey.SETTINGS_CANCEL), color = textColor)
                }
            },
            title = {
                Text(
                    tr(StringKey.CLUSTER_DELETE_USER_PROFILE_TITLE) + " ${profileIndex + 1}?",
                    color = colors.graphError
                )
            },
            text = {
                Text(
                    tr(StringKey.CLUSTER_DELETE_PROFILE_TEXT_PREFIX) + " ${profileIndex + 1}" + tr(StringKey.CLUSTER_DELETE_PROFILE_TEXT_SUFFIX),
                    color = colors.textPrimary,
                    style = typography.small
                )
            }
        )
    }

    // The confirm handler closes the dialog before calling onResetClusterDefaults. The flag is
    // cleared even if the reset callback triggers further recomposition.
    if (showResetDialog) {
        AlertDialog(
            onDismissRequest = { showResetDialog = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        showResetDialog = false
                        onResetClusterDefaults()
                    }
                ) {
                    Text(tr(StringKey.SETTINGS_RESET_BUTTON), color = colors.graphError)
                }
            },
            dismissButton = {
                TextButton(onClick = { showResetDialog = false }) {
                    Text(tr(StringKey.SETTINGS_CANCEL), color = textColor)
                }
            },
            title = {
                Text(tr(StringKey.CLUSTER_RESET_SETTINGS_TITLE), color = colors.graphError)
            },
            text = {
                Text(
                    tr(StringKey.CLUSTER_RESET_SETTINGS_TEXT),
                    color = colors.textPrimary,
                    style = typography.small
                )
            }
        )
    }

    if (showThemeDialog) {
        // On save, the glow values go out twice. onSaveGlowSettings receives them directly, and
        // they are also copied into the preferences given to onSaveTheme, so the theme save cannot
        // carry stale glow fields. The dialog then closes.
        ThemeSettingsDialog(
            preferences = preferences,
            commercialAccess = commercialAccess,
            glowEnabled = glowEnabled,
            glowColorHex = glowColorHex,
            onDismiss = { showThemeDialog = false },
            onSave = { updatedPrefs, glow, glowHex ->
                onSaveGlowSettings(glow, glowHex)
                onSaveTheme(updatedPrefs.copy(gaugeGlowEnabled = glow, gaugeGlowColorHex = glowHex))
                showThemeDialog = false
            }
        )
    }
}
