/*
 * Fixed composable lambdas for a repair-feedback dialog: two RowScope button labels and one title,
 * each emitting one hard-coded Text.
 */
package zenvolor.telemetry

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val repairFeedbackSendLabel: @Composable RowScope.() -> Unit = {
    Text(text = "SEND REPAIR FEEDBACK")
}

internal val repairFeedbackCloseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "CLOSE")
}

internal val repairFeedbackTitle: @Composable () -> Unit = {
    Text(text = "REPORT A REPAIR OUTCOME")
}
