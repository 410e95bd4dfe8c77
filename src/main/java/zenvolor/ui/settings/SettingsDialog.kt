/*
 * Settings UI built from stateless Compose dialogs: the caller passes in every value and every
 * "show" flag, and each change goes back out through a callback. SettingsDialog draws the main
 * settings list. After it, and outside it, SettingsDialog composes each sub-dialog whose flag is
 * true. Rows open a sub-dialog by calling its open callback with true. The sub-dialog later calls
 * that same callback with false, either when dismissed or around the action it forwards. The three
 * small dialogs at the end only forward button presses. Which reset, setup or expert-mode action
 * follows is decided by how SettingsDialog wires them.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.welrivex.dashobd.i18n.AppLanguage
import com.welrivex.dashobd.vin.VehicleProfileMerger

import zenvolor.ui.components.SettingsSectionHeader
import zenvolor.ui.components.QuietActionButton
import zenvolor.ui.components.DestructiveQuietActionButton
import zenvolor.ui.components.QuietToggleTile
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.entitlement.paidTierLabel
import zenvolor.ui.entitlement.stringKey
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.colorFromHex
import zenvolor.ui.state.UiPreferences
import zenvolor.ui.state.uiPreferencesDefaults
import zenvolor.ui.theme.ZenvoLorTheme
import zenvolor.ui.vin.VinAutofillViewState

/**
 * Most actions are optional nullable callbacks, handled in one of two ways. Some rows appear only
 * when their callback exists. Other rows always appear and pass the nullable callback, or an
 * explicit null, as their click handler. Sub-dialog visibility is never held here. The caller must
 * flip each show flag in response to the matching on...Open callback, or the row click has no
 * visible effect.
 */
@Composable
fun SettingsDialog(
    title: String = tr(StringKey.SETTINGS_TITLE),
    preferences: UiPreferences = uiPreferencesDefaults,
    canChangeAdapter: Boolean = false,
    commercialAccess: CommercialAccessPresentation = CommercialAccessPresentation(),
    isFastLoggingEntitled: Boolean = false,
    activeCarSettings: CarSettings = CarSettings(),
    isMetric: Boolean = false,
    onChangeAdapter: (() -> Unit)? = null,
    onOpenInitialSetup: (() -> Unit)? = null,
    onOpenClusterSettings: (() -> Unit)? = null,
    onOpenClusterLayout: (() -> Unit)? = null,
    onEditLayout: (() -> Unit)? = null,
    onOpenUnits: (() -> Unit)? = null,
    onOpenAdapterPerformance: (() -> Unit)? = null,
    onOpenAccount: (() -> Unit)? = null,
    onOpenTelemetryPrivacy: (() -> Unit)? = null,
    currentLanguage: AppLanguage = AppLanguage.EN,
    showLanguageDialog: Boolean = false,
    onLanguageMenuOpen: ((Boolean) -> Unit)? = null,
    onSelectLanguage: ((AppLanguage) -> Unit)? = null,
    onDismiss: () -> Unit,
    onSaveTheme: (UiPreferences) -> Unit,
    onSetHideUnsupportedSensors: (Boolean) -> Unit,
    onSetFastLoggingPreference: (Boolean) -> Unit,
    onSaveCarSettings: (CarSettings) -> Unit,
    onResetDefaults: () -> Unit,
    onMasterReset: (() -> Unit)? = null,
    skipLabel: String? = null,
    onSkip: (() -> Unit)? = null,
    onBack: (() -> Unit)? = null,
    // Glow
    glowEnabled: Boolean = true,
    glowColorHex: String? = null,
    // Expert mode
    expertModeActive: Boolean = false,
    onExpertModeWarningShown: (() -> Unit)? = null,
    onDisableExpertMode: (() -> Unit)? = null,
    onSetExpertMode: ((Boolean) -> Unit)? = null,
    // Settings undo
    undoCount: Int = 0,
    onUndo: (() -> Unit)? = null,
    // Unsupported sensor reset
    onResetUnsupportedList: (() -> Unit)? = null,
    unsupportedVehicleKey: String? = null,
    // Cluster display modes
    clusterHudMode: Boolean = false,
    clusterNeedlesEnabled: Boolean = false,
    onSetClusterHudMode: ((Boolean) -> Unit)? = null,
    onSetClusterNeedlesEnabled: ((Boolean) -> Unit)? = null,
    // Sub-dialog visibility
    showThemeMenu: Boolean = false,
    showCarSettingsDialog: Boolean = false,
    showConfirmResetDialog: Boolean = false,
    showConfirmSetupResetDialog: Boolean = false,
    showExpertModeWarningDialog: Boolean = false,
    onThemeMenuOpen: ((Boolean) -> Unit)? = null,
    onCarSettingsOpen: ((Boolean) -> Unit)? = null,
    onConfirmResetOpen: ((Boolean) -> Unit)? = null,
    onConfirmSetupResetOpen: ((Boolean) -> Unit)? = null,
    onExpertModeWarningOpen: ((Boolean) -> Unit)? = null,
    // VIN autofill
    vin: String = "",
    onVinChange: (String) -> Unit,
    autofillState: VinAutofillViewState? = null,
    onAttemptAutofill: () -> Unit,
    onAutofillConfirm: (Map<String, Boolean>) -> Unit,
    onAutofillDiscard: () -> Unit,
    autofillConflicts: List<VehicleProfileMerger.Conflict> = emptyList(),
    // Opens the BMW EDIABAS data page.
    onOpenBmwEdiabasData: (() -> Unit)? = null,
    // Opens the update check.
    onCheckForUpdates: (() -> Unit)? = null,
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    // colorFromHex can yield null for the stored text colour, and then the theme's primary text
    // colour is used instead. The result tints the close button and the active state of every
    // toggle.
    val accentColor = colorFromHex(preferences.textColorHex) ?: colors.textPrimary

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = { if (onBack != null) onBack() else onDismiss() }) {
                // The only button prefers onBack over onDismiss, so a caller in a multi-step flow
                // can step back instead of closing. Tapping outside the dialog always calls
                // onDismiss.
                Text(tr(StringKey.SETTINGS_CLOSE), color = accentColor)
            }
        },
        title = { Text(title) },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // —— Account ——
                SettingsSectionHeader(tr(StringKey.SETTINGS_SECTION_ACCOUNT))
                // The account status line is looked up through the status's own string key, so it
                // follows commercialAccess rather than any local flag.
                Text(
                    text = tr(commercialAccess.status.stringKey()),
                    color = colors.stored,
                    style = typography.small
                )
                // onOpenAccount is passed through as is, even when null, so this row is always
                // present.
                QuietActionButton("MANAGE ACCOUNT", onOpenAccount)
                // Unlike the account row, the privacy row is omitted entirely when its callback is
                // null.
                if (onOpenTelemetryPrivacy != null) {
                    QuietActionButton("PRIVACY AND DIAGNOSTIC SHARING", onOpenTelemetryPrivacy)
                }
                Spacer(Modifier.height(4.dp))

                // —— General ——
                SettingsSectionHeader(tr(StringKey.SETTINGS_SECTION_GENERAL))
                // The row is always shown, but its handler is null unless canChangeAdapter is
                // true. With canChangeAdapter false, onChangeAdapter is never reached from here.
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_CHANGE_ADAPTER),
                    onClick = if (canChangeAdapter) onChangeAdapter else null
                )
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_ADAPTER_PERFORMANCE),
                    onClick = onOpenAdapterPerformance
                )
                // The update check row exists only when the caller supplies onCheckForUpdates.
                if (onCheckForUpdates != null) {
                    QuietActionButton(tr(StringKey.SETTINGS_CHECK_FOR_UPDATES), onCheckForUpdates)
                }
                // This row does not open the theme editor itself. It asks the caller to set
                // showThemeMenu through onThemeMenuOpen(true), and ThemeSettingsDialog is then
                // composed further down. If onThemeMenuOpen is null, the click does nothing.
                QuietActionButton(
                    label = paidTierLabel(tr(StringKey.SETTINGS_CHANGE_THEME), tr(StringKey.SETTINGS_PLUS)),
                    onClick = { onThemeMenuOpen?.invoke(true) }
                )
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_UNITS),
                    onClick = onOpenUnits
                )
                // The label joins the translated word for language with the current language's
                // native name. The choice itself happens in LanguageSettingsDialog once the caller
                // sets showLanguageDialog.
                QuietActionButton(
                    label = "${tr(StringKey.SETTINGS_LANGUAGE)} — ${currentLanguage.nativeName}",
                    onClick = { onLanguageMenuOpen?.invoke(true) }
                )
                // The handler is null when onOpenInitialSetup is null. Otherwise, if
                // onConfirmSetupResetOpen is supplied, the click first asks through
                // ConfirmSetupResetDialog. Without that callback, setup opens directly and nothing
                // is reset.
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_INITIAL_SETUP),
                    onClick = onOpenInitialSetup?.let {
                        {
                            if (onConfirmSetupResetOpen != null) {
                                onConfirmSetupResetOpen(true)
                            } else {
                                onOpenInitialSetup()
                            }
                        }
                    }
                )
                // The row is labelled with the active vehicle type's settings label in upper case.
                // It opens CarSettingsDialog through the caller's showCarSettingsDialog flag.
                QuietActionButton(
                    label = activeCarSettings.vehicleType.settingsLabel.uppercase(),
                    onClick = { onCarSettingsOpen?.invoke(true) }
                )
                // The OEM diagnostic data row exists only when its callback is given.
                if (onOpenBmwEdiabasData != null) {
                    QuietActionButton(
                        "DIAGNOSTICS — OEM DIAGNOSTIC DATA — BMW EDIABAS DATA",
                        onOpenBmwEdiabasData
                    )
                }
                // An active expert mode takes precedence over the plus check. For example, active
                // with plus not allowed shows the unlocked subtitle, while inactive with plus not
                // allowed shows the requires-plus subtitle. Inactive with plus allowed gives null,
                // so no subtitle is shown.
                val expertSubtitle = when {
                    expertModeActive -> tr(StringKey.SETTINGS_EXPERT_MODE_UNLOCKED_SUBTITLE)
                    !commercialAccess.plusAllowed -> tr(StringKey.SETTINGS_EXPERT_MODE_REQUIRES_PLUS_SUBTITLE)
                    else -> null
                }
                // Switching on never sets expert mode here. It only reports
                // onExpertModeWarningShown, and expert mode is set through onSetExpertMode when
                // the warning dialog is confirmed. Every other change, including switching on
                // without plus, calls onDisableExpertMode. The lambda repeats the plusAllowed
                // check alongside enabled.
                QuietToggleTile(
                    label = paidTierLabel(tr(StringKey.SETTINGS_EXPERT_MODE), tr(StringKey.SETTINGS_PLUS)),
                    checked = expertModeActive,
                    activeColor = accentColor,
                    enabled = commercialAccess.plusAllowed,
                    subtitle = expertSubtitle,
                    onCheckedChange = { wantEnable ->
                        if (wantEnable && commercialAccess.plusAllowed) {
                            onExpertModeWarningShown?.invoke()
                        } else {
                            onDisableExpertMode?.invoke()
                        }
                    }
                )
                // Without the entitlement, the requires-plus subtitle is appended to the normal
                // description after a dash.
                val fastLoggingSubtitle = if (isFastLoggingEntitled) {
                    tr(StringKey.SETTINGS_FAST_LOGGING_DESCRIPTION)
                } else {
                    "${tr(StringKey.SETTINGS_FAST_LOGGING_DESCRIPTION)} — ${tr(StringKey.SETTINGS_EXPERT_MODE_REQUIRES_PLUS_SUBTITLE)}"
                }
                // The callback guard lets switching off always pass. Switching on passes only when
                // isFastLoggingEntitled, so an unentitled user cannot store true through this
                // tile.
                QuietToggleTile(
                    label = tr(StringKey.SETTINGS_FAST_LOGGING),
                    checked = preferences.fastLoggingEnabled,
                    activeColor = accentColor,
                    enabled = isFastLoggingEntitled,
                    subtitle = fastLoggingSubtitle,
                    onCheckedChange = { enabled ->
                        if (!enabled || isFastLoggingEntitled) onSetFastLoggingPreference(enabled)
                    }
                )
                // This toggle is forwarded straight to onSetHideUnsupportedSensors with no
                // entitlement check.
                QuietToggleTile(
                    label = tr(StringKey.SETTINGS_HIDE_UNSUPPORTED_SENSORS),
                    checked = preferences.hideUnsupportedSensors,
                    activeColor = accentColor,
                    subtitle = tr(StringKey.SETTINGS_LEARNED_PER_VEHICLE_SUBTITLE),
                    onCheckedChange = onSetHideUnsupportedSensors
                )
                // A handler exists only when both a vehicle key and the reset callback are
                // present. The key only gates the row and is not passed to onResetUnsupportedList.
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_RESET_UNSUPPORTED_LIST),
                    onClick = if (unsupportedVehicleKey != null && onResetUnsupportedList != null) {
                        { onResetUnsupportedList() }
                    } else null
                )
                // A positive count is shown in brackets. For example, undoCount 3 gives the label
                // followed by " (3)". A count of zero or below shows the bare label.
                val undoLabel = if (undoCount > 0) {
                    "${tr(StringKey.SETTINGS_UNDO_LAST_CHANGE)} ($undoCount)"
                } else {
                    tr(StringKey.SETTINGS_UNDO_LAST_CHANGE)
                }
                // With undoCount of zero or below, the handler is null, so onUndo is reachable
                // only while there is something counted to undo.
                QuietActionButton(
                    label = undoLabel,
                    onClick = if (undoCount > 0) { { onUndo?.invoke() } } else null
                )
                // This only opens ConfirmResetDialog. The actual reset runs from that dialog's
                // confirm wiring below.
                DestructiveQuietActionButton(
                    label = tr(StringKey.SETTINGS_RESET_TO_DEFAULTS),
                    onClick = { onConfirmResetOpen?.invoke(true) }
                )
                // The skip row appears only when a skipLabel is given. Its handler may still be
                // null if onSkip is.
                if (skipLabel != null) {
                    QuietActionButton(label = skipLabel, onClick = onSkip)
                }

                // —— Cluster ——
                if (onOpenClusterSettings != null || onEditLayout != null || onOpenClusterLayout != null) {
                    // This section is composed when at least one of the three cluster callbacks is
                    // non-null. Each button then receives its own callback, which may be null.
                    Spacer(Modifier.height(4.dp))
                    SettingsSectionHeader(tr(StringKey.SETTINGS_SECTION_CLUSTER))
                    QuietActionButton(
                        label = tr(StringKey.SETTINGS_CLUSTER_SETTINGS),
                        onClick = onOpenClusterSettings
                    )
                    QuietActionButton(
                        label = paidTierLabel(tr(StringKey.SETTINGS_EDIT_LAYOUT), tr(StringKey.SETTINGS_PLUS)),
                        onClick = onEditLayout
                    )
                    QuietActionButton(
                        label = paidTierLabel(tr(StringKey.SETTINGS_SAVE_LOAD_LAYOUT), tr(StringKey.SETTINGS_PLUS)),
                        onClick = onOpenClusterLayout
                    )
                }
            }
        }
    )

    // Each sub-dialog is composed after the main AlertDialog rather than inside it, so the
    // settings list stays composed underneath. All three exits first clear the show flag. Dismiss
    // and cancel then disable expert mode. Confirm instead sets it to true.
    if (showExpertModeWarningDialog) {
        ExpertModeWarningDialog(
            onDismiss = {
                onExpertModeWarningOpen?.invoke(false)
                onDisableExpertMode?.invoke()
            },
            onConfirm = {
                onExpertModeWarningOpen?.invoke(false)
                onSetExpertMode?.invoke(true)
            },
            onCancel = {
                onExpertModeWarningOpen?.invoke(false)
                onDisableExpertMode?.invoke()
            }
        )
    }

    // Confirming uses onMasterReset when it is supplied, and otherwise falls back to
    // onResetDefaults. The show flag is cleared before either runs.
    if (showConfirmResetDialog) {
        ConfirmResetDialog(
            onDismiss = { onConfirmResetOpen?.invoke(false) },
            onConfirm = {
                onConfirmResetOpen?.invoke(false)
                (onMasterReset ?: onResetDefaults)()
            }
        )
    }

    // Yes closes the prompt, calls onResetDefaults and then opens setup, so setup opens only after
    // the reset call has been made. No opens setup without resetting. Cancel and tapping outside
    // only close the prompt.
    if (showConfirmSetupResetDialog) {
        ConfirmSetupResetDialog(
            onDismiss = { onConfirmSetupResetOpen?.invoke(false) },
            onConfirmResetAndOpen = {
                onConfirmSetupResetOpen?.invoke(false)
                onResetDefaults()
                onOpenInitialSetup?.invoke()
            },
            onOpenWithoutReset = {
                onConfirmSetupResetOpen?.invoke(false)
                onOpenInitialSetup?.invoke()
            },
            onCancel = { onConfirmSetupResetOpen?.invoke(false) }
        )
    }

    // ThemeSettingsDialog returns the glow choice separately. It is merged into a copy of the
    // preferences before onSaveTheme, so one save carries theme and glow together. The menu closes
    // only after saving.
    if (showThemeMenu) {
        ThemeSettingsDialog(
            preferences = preferences,
            commercialAccess = commercialAccess,
            glowEnabled = glowEnabled,
            glowColorHex = glowColorHex,
            onDismiss = { onThemeMenuOpen?.invoke(false) },
            onSave = { prefs, glowOn, glowHex ->
                onSaveTheme(prefs.copy(gaugeGlowEnabled = glowOn, gaugeGlowColorHex = glowHex))
                onThemeMenuOpen?.invoke(false)
            }
        )
    }

    // The selected language is reported before the dialog's flag is cleared.
    if (showLanguageDialog) {
        LanguageSettingsDialog(
            current = currentLanguage,
            onSelect = { lang ->
                onSelectLanguage?.invoke(lang)
                onLanguageMenuOpen?.invoke(false)
            },
            onDismiss = { onLanguageMenuOpen?.invoke(false) }
        )
    }

    // The car settings are saved before the dialog closes. The VIN and autofill values and
    // callbacks pass through unchanged, so this composable keeps no autofill state of its own.
    if (showCarSettingsDialog) {
        CarSettingsDialog(
            initialSettings = activeCarSettings,
            isMetric = isMetric,
            onDismiss = { onCarSettingsOpen?.invoke(false) },
            onSave = { settings ->
                onSaveCarSettings(settings)
                onCarSettingsOpen?.invoke(false)
            },
            vin = vin,
            onVinChange = onVinChange,
            autofillState = autofillState,
            onAttemptAutofill = onAttemptAutofill,
            onAutofillConfirm = onAutofillConfirm,
            onAutofillDiscard = onAutofillDiscard,
            autofillConflicts = autofillConflicts
        )
    }
}

/**
 * Warning shown before expert mode is switched on. It has separate callbacks for outside dismissal
 * and the cancel button, so callers can treat them differently. SettingsDialog gives both the same
 * closing-and-disabling behaviour.
 */
@Composable
fun ExpertModeWarningDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    // The gap between paragraphs equals the small text style's line height. Its numeric value is
    // reused as dp. For example, a line height of 16 gives a 16.dp gap.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm() }) {
                Text(tr(StringKey.SETTINGS_EXPERT_MODE_CONFIRM), color = colors.graphError, style = typography.label)
            }
        },
        dismissButton = {
            TextButton(onClick = { onCancel() }) {
                Text(tr(StringKey.SETTINGS_CANCEL), color = colors.textMuted, style = typography.label)
            }
        },
        title = {
            Text(
                tr(StringKey.SETTINGS_ENABLE_EXPERT_MODE_TITLE),
                color = colors.graphError,
                style = typography.h2
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(typography.small.lineHeight.value.dp)) {
                Text(
                    tr(StringKey.SETTINGS_EXPERT_MODE_DESC),
                    color = colors.textPrimary,
                    style = typography.small
                )
                Text(
                    tr(StringKey.SETTINGS_EXPERT_MODE_UNDERSTAND_HEADER),
                    color = colors.textMuted,
                    style = typography.small
                )
                // The four bullet keys are shown in this fixed order, each prefixed with a middle
                // dot and styled like the header above them.
                listOf(
                    StringKey.SETTINGS_EXPERT_MODE_BULLET_1,
                    StringKey.SETTINGS_EXPERT_MODE_BULLET_2,
                    StringKey.SETTINGS_EXPERT_MODE_BULLET_3,
                    StringKey.SETTINGS_EXPERT_MODE_BULLET_4
                ).forEach { key ->
                    Text(
                        "· ${tr(key)}",
                        color = colors.textMuted,
                        style = typography.small
                    )
                }
            }
        },
        containerColor = colors.surface
    )
}

/**
 * Confirmation for the full settings reset. It has a title but an empty body. The close button and
 * tapping outside both call onDismiss, and only the reset button calls onConfirm. Which reset runs
 * is left to the caller.
 */
@Composable
fun ConfirmResetDialog(
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    val colors = ZenvoLorTheme.colors
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = { onConfirm() }) {
                Text(tr(StringKey.SETTINGS_RESET_BUTTON), color = colors.graphError)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.SETTINGS_CLOSE), color = colors.textPrimary)
            }
        },
        title = { Text(tr(StringKey.SETTINGS_RESET_TO_DEFAULTS), color = colors.graphError) },
        text = {}
    )
}

/**
 * Three-way prompt shown before initial setup. Its confirm and dismiss slots are empty, so all
 * choices are buttons inside the body. Tapping outside calls onDismiss, which is kept separate
 * from the cancel button's onCancel.
 */
@Composable
fun ConfirmSetupResetDialog(
    onDismiss: () -> Unit,
    onConfirmResetAndOpen: () -> Unit,
    onOpenWithoutReset: () -> Unit,
    onCancel: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {},
        title = { Text(tr(StringKey.SETTINGS_INITIAL_SETUP)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(tr(StringKey.SETTINGS_INITIAL_SETUP_SECURITY_TEXT))
                // Yes maps to resetting and then opening setup, No to opening without a reset, and
                // Cancel to leaving both untouched.
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_YES),
                    onClick = onConfirmResetAndOpen
                )
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_NO),
                    onClick = onOpenWithoutReset
                )
                QuietActionButton(
                    label = tr(StringKey.SETTINGS_CANCEL),
                    onClick = onCancel
                )
            }
        }
    )
}
