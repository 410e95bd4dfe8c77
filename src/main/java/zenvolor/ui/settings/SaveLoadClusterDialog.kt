package zenvolor.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import zenvolor.ui.components.QuietActionButton
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import zenvolor.ui.theme.ZenvoLorTheme

/**
 * 클러스터 저장/불러오기 대화상자.
 *
 *   - **Save**: "JSON 파일로 저장" = [onOpenFileSaver] 호출 후 대화상자를 닫는다.
 *     보조: "클립보드에 복사" = [onCopyJsonToClipboard], 결과는 상태 문구로 표시한다.
 *   - **Load**: "JSON 파일 불러오기" = [onOpenFilePicker] 호출 후 대화상자를 닫는다.
 *     하단의 수동 붙여넣기 입력란은 [onApplyJson] 으로 적용하며, 결과는 상태 문구로 표시한다.
 *
 * 이 컴포저블은 persistence 구현을 직접 알지 않는다 — 모든 동작은 주입된 함수 호출로 위임한다.
 */
@Composable
fun SaveLoadClusterDialog(
    onDismiss: () -> Unit,
    onOpenFilePicker: () -> Unit,
    onOpenFileSaver: () -> Unit,
    onCopyJsonToClipboard: () -> Boolean,
    onApplyJson: (String) -> Boolean,
    /** What the gate says when it refuses the copy; null leaves the generic failure. */
    copyRefusal: () -> String? = { null }
) {
    val colors = ZenvoLorTheme.colors
    val type = ZenvoLorTheme.typography
    // Plain remember, not rememberSaveable: the pasted text and status reset whenever the dialog
    // leaves composition or the configuration changes.
    var json by remember { mutableStateOf("") }
    // Null until the first copy or apply. Both actions share this one slot, so the latest result
    // replaces the earlier one.
    var status by remember { mutableStateOf<String?>(null) }
    // Labels are resolved during composition so the click lambdas below only pick between ready
    // strings.
    val copiedOk = tr(StringKey.SAVELOAD_COPIED_STATUS)
    val copyFailed = tr(StringKey.SAVELOAD_COPY_FAILED_STATUS)
    val appliedOk = tr(StringKey.SAVELOAD_APPLIED_STATUS)
    val applyFailed = tr(StringKey.SAVELOAD_APPLY_FAILED_STATUS)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(tr(StringKey.CLUSTER_CLOSE_BUTTON), color = colors.textMuted)
            }
        },
        title = { Text(tr(StringKey.SAVELOAD_TITLE), style = type.label) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(tr(StringKey.SAVELOAD_SAVE_HEADER), style = type.small, color = colors.textMuted)
                // 클립보드 복사 — 보조.
                QuietActionButton(tr(StringKey.SAVELOAD_COPY_JSON_BUTTON)) {
                    status = if (onCopyJsonToClipboard()) copiedOk else copyRefusal() ?: copyFailed
                }
                // JSON 파일 저장 — 파일 생성기를 연 뒤 대화상자를 닫는다.
                QuietActionButton(tr(StringKey.SAVELOAD_SAVE_JSON_FILE_BUTTON)) {
                    // The saver is requested before dismissal, so no status is shown for this
                    // path.
                    onOpenFileSaver()
                    onDismiss()
                }
                Spacer(Modifier.height(4.dp))
                Text(tr(StringKey.SAVELOAD_LOAD_HEADER), style = type.small, color = colors.textMuted)
                // JSON 파일 불러오기 — 파일 열기기를 연 뒤 대화상자를 닫는다.
                QuietActionButton(tr(StringKey.SAVELOAD_UPLOAD_JSON_FILE_BUTTON)) {
                    onOpenFilePicker()
                    onDismiss()
                }
                // 수동 JSON 붙여넣기 (항상 노출).
                OutlinedTextField(
                    value = json,
                    onValueChange = { json = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(tr(StringKey.SAVELOAD_PASTE_JSON_LABEL)) },
                    maxLines = 6,
                    minLines = 3
                )
                QuietActionButton(tr(StringKey.SAVELOAD_APPLY_BUTTON)) {
                    // Blank input is ignored and leaves any earlier status on screen.
                    if (json.isNotBlank()) {
                        // The raw text goes through untrimmed, and the field is kept after success
                        // or failure.
                        status = if (onApplyJson(json)) appliedOk else applyFailed
                    }
                }
                status?.let {
                    Text(it, style = type.small, color = colors.textMuted)
                }
            }
        }
    )
}
