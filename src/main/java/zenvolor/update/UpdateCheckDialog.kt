/*
 * Shows a modal dialog for the app-update flow: it reads one UpdateUiState and renders a different
 * body for each state, while the caller owns that state and reacts to the button callbacks. The
 * title and the Check now and Close buttons are the same in every state; only the text area
 * changes. Actions that apply to one state (install, open the unknown-sources settings, retry the
 * installer launch) appear only in the bodies that need them. They default to no-ops, so a caller
 * that only checks for updates can pass just the first three arguments.
 */
package zenvolor.update

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zenvolor.ui.theme.LocalZenvoLorColors
import zenvolor.ui.theme.LocalZenvoLorTypography

/**
 * The dialog keeps no state of its own, so every change on screen comes from the caller passing a
 * new uiState and recomposing.
 */
@Composable
fun UpdateCheckDialog(
    uiState: UpdateUiState,
    onCheckNow: () -> Unit,
    onDismiss: () -> Unit,
    onInstallUpdate: () -> Unit = {},
    onOpenUnknownSourcesSettings: () -> Unit = {},
    onRetryInstallLaunch: () -> Unit = {},
) {
    // Colors and text styles are read from the app theme's composition locals each time the dialog
    // composes.
    val colors = LocalZenvoLorColors.current
    val type = LocalZenvoLorTypography.current
    // Tapping outside, pressing back and the Close button all go to onDismiss, and Check now calls
    // onCheckNow whatever the current state is.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onCheckNow) {
                Text("Check now")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Close")
            }
        },
        title = { Text(text = "Check for updates", color = colors.textPrimary, style = type.h2) },
        text = {
            when (uiState) {
                is UpdateUiState.Idle -> {
                    Text(
                        "Tap Check now to look for an update.",
                        color = colors.textPrimary,
                        style = type.body,
                    )
                }
                is UpdateUiState.Checking -> {
                    Text("Checking\u2026", color = colors.textPrimary, style = type.body)
                }
                is UpdateUiState.UpToDate -> {
                    Text("You're up to date.", color = colors.textPrimary, style = type.body)
                }
                is UpdateUiState.UpdateAvailable -> {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        val version = uiState.versionName
                        val published = uiState.publishedAt
                        val size = uiState.sizeBytes

                        // The size is divided by 1,048,576, so 5,242,880 bytes gives 5.0, which is
                        // shown as "5.0 MB" after one-decimal formatting.
                        val megabytes = size / (1024.0 * 1024.0)
                        val notes = uiState.releaseNotes

                        Text("Update available: v$version", color = colors.textPrimary, style = type.body)
                        Text("Published: $published", color = colors.textMuted, style = type.small)
                        // String.format without a locale uses the device default, so the decimal
                        // separator can be a comma, as in "5,0 MB".
                        Text("Size: ${"%.1f".format(megabytes)} MB", color = colors.textMuted, style = type.small)
                        Spacer(modifier = Modifier.height(8.dp))
                        // Each release-note entry gets its own bullet, and an empty list leaves
                        // only the two spacers.
                        notes.forEach { line ->
                            Text("• $line", color = colors.textPrimary, style = type.small)
                        }
                        Spacer(modifier = Modifier.height(12.dp))
                        // This is the only state that offers the install action.
                        TextButton(onClick = onInstallUpdate) {
                            Text("Install Update")
                        }
                    }
                }
                is UpdateUiState.Failed -> {
                    Text(
                        "Unable to check: ${uiState.message}",
                        color = colors.textPrimary,
                        style = type.body,
                    )
                }
                is UpdateUiState.Downloading -> {
                    // This label shows versionCode, not the versionName used in the
                    // update-available message.
                    Text(
                        "Downloading and verifying v${uiState.versionCode}\u2026",
                        color = colors.textPrimary,
                        style = type.body,
                    )
                }
                is UpdateUiState.UnknownSourcesPermissionNeeded -> {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text(
                            "Allow ZenvoLor to install updates to continue.",
                            color = colors.textPrimary,
                            style = type.body,
                        )
                        Spacer(modifier = Modifier.height(12.dp))
                        // Open settings lets the user grant the install permission, and Try again
                        // asks the caller to launch the installer again, because this dialog does
                        // not retry on its own.
                        TextButton(onClick = onOpenUnknownSourcesSettings) {
                            Text("Open settings")
                        }
                        TextButton(onClick = onRetryInstallLaunch) {
                            Text("Try again")
                        }
                    }
                }
                is UpdateUiState.InstallerLaunched -> {
                    // The wording makes clear that this state means the installer was opened, not
                    // that the install finished.
                    Text(
                        "Installer opened. Finish the update there - this does not confirm installation completed.",
                        color = colors.textPrimary,
                        style = type.body,
                    )
                }
                is UpdateUiState.InstallFailed -> {
                    // Install errors have their own state and prefix, apart from Failed, which
                    // covers errors during the check.
                    Text(
                        "Unable to install: ${uiState.message}",
                        color = colors.textPrimary,
                        style = type.body,
                    )
                }
            }
        },
    )
}
