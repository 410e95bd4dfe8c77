/*
 * Top-level composable lambdas supply a telemetry diagnostics dialog's title and three button
 * labels; as vals they are built once and reused by every caller.
 */
package zenvolor.telemetry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val diagnosticsCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CLOSE")
}

internal val diagnosticsTitle: @Composable () -> Unit = {
    Text(text = "Telemetry diagnostics")
}

internal val diagnosticsCopyFingerprintLabel: @Composable RowScope.() -> Unit = {
    Text(text = "COPY FINGERPRINT")
}

internal val diagnosticsCopyReceiptLabel: @Composable RowScope.() -> Unit = {
    Text(text = "COPY RECEIPT")
}
