/*
 * Shows a scrollable alert dialog with the installation public-key fingerprint and the last stored
 * upload receipt, each with a Copy button. The caller-supplied read function is called once and
 * its snapshot remembered, so the content does not refresh while the dialog stays open. Copy
 * buttons pass their text to onCopy, and both Done and outside dismissal call onDismiss.
 */
package zenvolor.telemetry

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun TelemetryDiagnosticsDialog(
    read: () -> TelemetryDiagnosticsSnapshot,
    onCopy: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Read once when the dialog enters the composition.
    val snapshot = remember { read() }
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        title = { Text("Diagnostics") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text("Installation public-key fingerprint (SHA-256 of DER SPKI)")
                // The elvis fallback runs only when the fingerprint is null, because the let block
                // ends in a TextButton call and so returns non-null Unit.
                snapshot.fingerprint?.let { fingerprint ->
                    Text(fingerprint)
                    TextButton(onClick = { onCopy(fingerprint) }) { Text("Copy") }
                } ?: Text(
                    if (snapshot.identityUnavailable) {
                        "Installation signing key could not be read."
                    } else {
                        "No installation signing key is stored."
                    },
                )
                Text("Last locally stored normal-upload receipt")
                snapshot.receipt?.let { receipt ->
                    Text(receipt.copyText())
                    // The copied text is built the same way as the displayed text, so the
                    // clipboard matches what the user sees.
                    TextButton(onClick = { onCopy(receipt.copyText()) }) { Text("Copy") }
                } ?: Text(
                    if (snapshot.receiptUnavailable) {
                        "Local upload receipt could not be read."
                    } else {
                        "No normal-upload receipt is stored locally. Earlier builds did not retain receipts."
                    },
                )
                // This caveat is shown for every snapshot, whether or not a receipt exists.
                Text(
                    "Status is the last observed upload response, not current server processing. " +
                        "A receipt alone does not establish automatic-upload origin.",
                )
            }
        },
    )
}
