/*
 * A settings dialog that shows adapter transport, calibration and effective-rate figures from a
 * state object and hands every user action to callbacks supplied by the caller. Apart from the two
 * draft text fields for a new Wi-Fi slot it keeps no state of its own, so slot selection, polling
 * mode, recalibration and reset only show on screen once the caller passes in an updated state.
 */
package zenvolor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp

import zenvolor.ui.components.QuietActionButton

@Composable
fun AdapterPerformanceDialog(
    state: AdapterPerformanceUiState,
    onDismiss: () -> Unit,
    onSetMode: (AdapterPerformancePollingMode) -> Unit,
    onRecalibrate: () -> Unit,
    onResetLearnedProfile: () -> Unit,
    onSelectWifiSlot: (String) -> Unit,
    onCreateWifiSlot: (String, String) -> Unit
) {
    // The draft name and endpoint are held with remember, so they are lost whenever the dialog
    // leaves the composition.
    var name by remember { mutableStateOf("") }
    var endpoint by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Adapter Performance") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("App transports: ${state.applicationSupportedTransports.joinToString()}")
                Text("Current transport: ${state.currentTransport}")
                Text("Observed — ELM: ${state.observedElm}; BLE: ${state.detectedBle}; Wi-Fi: ${state.detectedWifi}; USB: ${state.detectedUsb}")
                Text("Calibration: ${state.calibrationStatus} (${state.transactionCount} transactions, ${state.successfulPayloadCount} payloads)")
                // A null rate prints Unavailable instead of a number, and the window is shown in
                // seconds by dividing its millisecond value by 1000.
                Text("Effective rate: ${state.effectiveRateHz?.let { "$it Hz" } ?: "Unavailable"} (${state.effectiveRateTransactionCount} transactions / ${state.effectiveRateWindowMs / 1000}s, ${state.effectiveRateAvailability}, session ${state.effectiveRateSessionId})")
                state.backoffReason?.let { Text("Backoff: $it") }
                // The slot list and its heading are hidden when there are no slots, but the add
                // form below is always shown.
                if (state.wifiSlots.isNotEmpty()) {
                    Text("Generic Wi-Fi adapter")
                    state.wifiSlots.forEach { slot ->
                        QuietActionButton(if (slot.id == state.selectedWifiSlotId) "${slot.name.uppercase()} ✓" else slot.name.uppercase()) {
                            onSelectWifiSlot(slot.id)
                        }
                        Text(slot.endpoint)
                    }
                }
                Text("Add generic Wi-Fi adapter")
                OutlinedTextField(value = name, onValueChange = { name = it }, label = { Text("Adapter name") }, singleLine = true)
                OutlinedTextField(value = endpoint, onValueChange = { endpoint = it }, label = { Text("ELM endpoint, e.g. 192.168.0.10:35000") }, singleLine = true)
                QuietActionButton("ADD WI-FI SLOT") {
                    // If either field is blank the button does nothing; the values are passed
                    // untrimmed, and the fields are cleared only after the callback returns.
                    if (name.isNotBlank() && endpoint.isNotBlank()) {
                        onCreateWifiSlot(name, endpoint)
                        name = ""
                        endpoint = ""
                    }
                }
                // Pressing the mode that is already checked still calls onSetMode.
                QuietActionButton(if (state.pollingMode == AdapterPerformancePollingMode.AUTOMATIC) "AUTOMATIC ✓" else "AUTOMATIC") {
                    onSetMode(AdapterPerformancePollingMode.AUTOMATIC)
                }
                QuietActionButton(if (state.pollingMode == AdapterPerformancePollingMode.CONSERVATIVE) "CONSERVATIVE ✓" else "CONSERVATIVE") {
                    onSetMode(AdapterPerformancePollingMode.CONSERVATIVE)
                }
                QuietActionButton("RECALIBRATE", onRecalibrate)
                QuietActionButton("RESET LEARNED PROFILE", onResetLearnedProfile)
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                // Both this button and a dismiss request from outside the dialog call the same
                // onDismiss.
                Text("Close")
            }
        }
    )
}
