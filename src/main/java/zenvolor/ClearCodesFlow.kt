/*
 * Shows a step-by-step flow for clearing stored trouble codes, and maps clear results onto its
 * steps. The user must save the codes, type back a generated confirmation code, and then wait for
 * the result. The flow ends as verified, verified with an unsaved record, or not verified.
 * ClearCodesFlow holds no state of its own. The caller owns the current ClearFlowStep and replaces
 * it through onStepChange. It also feeds in steps built by applyClearResult or clearStepForOutcome
 * once the clear finishes.
 */
package zenvolor

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.welrivex.dashobd.logging.DiagnosticLog
import com.welrivex.dashobd.logging.DiagnosticReport
import com.welrivex.dashobd.logging.DtcSnapshot
import com.welrivex.dashobd.logging.ReportGenerator

import zenvolor.diagnostic.ClearCodesOutcome
import zenvolor.diagnostic.ClearFailureReason
import zenvolor.obd.Mode04ClearResult
import zenvolor.ui.components.QuietActionButton
import zenvolor.ui.components.SectionPanel
import zenvolor.ui.theme.ZenvoLorTheme

import kotlin.random.Random

/**
 * The steps run in order: Preserve, then Retype, then Clearing. Clearing ends in either Cleared or
 * ClearFailed. Data classes let the UI move forward with copy(), which changes one field and keeps
 * the rest.
 */
sealed interface ClearFlowStep {
    data class Preserve(val preserved: Boolean = false) : ClearFlowStep
    data class Retype(val typedCode: String = "") : ClearFlowStep
    data object Clearing : ClearFlowStep
    data class Cleared(
        val report: DiagnosticReport?,
        val evidenceWarning: String? = null,
        val pendingEvidence: ClearCodesOutcome.CompletedWithoutEvidence? = null,
        val retrying: Boolean = false,
    ) : ClearFlowStep
    data class ClearFailed(val remainingCodes: List<String>, val report: DiagnosticReport?) : ClearFlowStep
}

/**
 * Each step is drawn purely from the step value passed in. Button taps never change it directly;
 * they only hand a new step to onStepChange. The confirmation code and the codes text come from
 * the caller and stay fixed for the whole flow.
 */
@Composable
fun ClearCodesFlow(
    step: ClearFlowStep,
    codes: String,
    confirmationCode: String,
    onStepChange: (ClearFlowStep) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    contentInsets: WindowInsets,
    onRetryEvidence: () -> Unit = {},
    userMessage: String? = null
) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    val context = LocalContext.current
    // Insets are applied before the inner padding, so the spacing.md margin sits inside the system
    // bars.
    Box(Modifier.fillMaxSize().background(colors.bg).windowInsetsPadding(contentInsets).padding(spacing.md), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(spacing.md)
        ) {
            when (step) {
                is ClearFlowStep.Preserve -> SectionPanel("PRESERVE CODES") {
                    Text(codes, color = colors.textPrimary, style = typography.dtcCode)
                    Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm), verticalAlignment = Alignment.Top) {
                        // Copying or sharing both set preserved to true. Share sets it as soon as
                        // the chooser is launched, whatever the user then picks.
                        QuietInlineButton("COPY CODES", onClick = { copyCodes(context, codes); onStepChange(step.copy(preserved = true)) }, modifier = Modifier.weight(1f))
                        QuietInlineButton("SHARE CODES", onClick = { shareCodes(context, codes); onStepChange(step.copy(preserved = true)) }, modifier = Modifier.weight(1f))
                    }
                    // No handler is passed until preserved is true. Continuing always starts the
                    // Retype step with an empty typed code.
                    QuietActionButton("SAVED, CONTINUE", if (step.preserved) { { onStepChange(ClearFlowStep.Retype("")) } } else null)
                    QuietActionButton("CANCEL", onDismiss)
                }
                is ClearFlowStep.Retype -> SectionPanel("CONFIRM CLEAR") {
                    Text("Clearing codes may reset emissions readiness monitors and erase diagnostic history. The issue may return if the underlying problem is not repaired. Permanent codes may remain until the vehicle completes its required self-tests.", color = colors.textMuted, style = typography.small)
                    Text(confirmationCode, color = colors.textPrimary, style = typography.display)
                    // "----" stands in for the typed code until at least one key is pressed.
                    Text(step.typedCode.ifEmpty { "----" }, color = colors.textMuted, style = typography.dtcCode)
                    // The keypad takes the confirmation code's length as its limit, so the typed
                    // code can never grow longer than the target.
                    ClearCodeKeypad(step.typedCode, confirmationCode.length) { onStepChange(step.copy(typedCode = it)) }
                    // The handler exists only on an exact match. For example, with "K7QX" as the
                    // code, typing "K7Q" gives no handler. The step is set to Clearing before
                    // onConfirm runs, so the waiting panel shows while the clear is in progress.
                    QuietActionButton("CLEAR EMISSIONS-RELATED DTCS", if (step.typedCode == confirmationCode) { { onStepChange(ClearFlowStep.Clearing); onConfirm() } } else null)
                    QuietActionButton("CANCEL", onDismiss)
                }
                // This step has no buttons, so it ends only when the caller supplies a Cleared or
                // ClearFailed step.
                ClearFlowStep.Clearing -> SectionPanel("CLEARING CODES") { Text("Waiting for post-clear Mode 03 verification.", color = colors.textMuted, style = typography.small) }
                is ClearFlowStep.Cleared -> SectionPanel("CLEAR VERIFIED") {
                    Text("No stored codes remain.", color = colors.textPrimary, style = typography.h2)
                    (step.evidenceWarning ?: userMessage)?.let { Text(it, color = colors.textPrimary, style = typography.body) }
                    // A report exists only when a pre-clear snapshot was available. Each line is
                    // shown only if its list is not empty.
                    step.report?.let { report ->
                        if (report.codesCleared.isNotEmpty()) Text("Cleared: ${report.codesCleared.joinToString(", ")}", color = colors.textMuted, style = typography.small)
                        if (report.newCodesAfter.isNotEmpty()) Text("New codes after clear: ${report.newCodesAfter.joinToString(", ")}", color = colors.textMuted, style = typography.small)
                    }
                    // The retry button appears only when a record failed to save. While retrying,
                    // it reads SAVING… and gets no handler, so it cannot start another retry.
                    step.pendingEvidence?.let { QuietActionButton(if (step.retrying) "SAVING…" else "RETRY SAVING RECORD", if (step.retrying) null else onRetryEvidence) }
                    QuietActionButton("CLOSE", onDismiss)
                }
                is ClearFlowStep.ClearFailed -> SectionPanel("CLEAR NOT VERIFIED") {
                    // An empty list means no remaining codes were reported. Otherwise each remaining
                    // code is shown on its own line.
                    Text(
                        if (step.remainingCodes.isEmpty()) "The clear could not be confirmed."
                        else step.remainingCodes.joinToString("\n"),
                        color = colors.textPrimary,
                        style = typography.dtcCode
                    )
                    // Any message from the caller is shown under the remaining codes.
                    userMessage?.let { Text(it, color = colors.textPrimary, style = typography.body) }
                    // This lists the codes the report counts as cleared, even though the clear as
                    // a whole was not verified.
                    step.report?.let { if (it.codesCleared.isNotEmpty()) Text("Partially cleared: ${it.codesCleared.joinToString(", ")}", color = colors.textMuted, style = typography.small) }
                    QuietActionButton("CLOSE", onDismiss)
                }
            }
        }
    }
}

@Composable
private fun ClearCodeKeypad(typedCode: String, codeLength: Int, onTypedCodeChange: (String) -> Unit) {
    val spacing = ZenvoLorTheme.spacing
    // The test tags on the keypad and on each key let UI tests find a key by its character.
    Column(Modifier.testTag("clear-code-keypad"), verticalArrangement = Arrangement.spacedBy(spacing.sm)) {
        "ABCDEFGHJKMNPQRSTUVWXYZ23456789".chunked(8).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(spacing.sm), verticalAlignment = Alignment.Top) {
                // Every key gets the same weight. The 31-character alphabet splits into rows of 8,
                // 8, 8 and 7, so the keys in the last row come out wider. The alphabet matches
                // generateClearCode, so any generated code can be typed.
                row.forEach { character ->
                    QuietInlineButton(character.toString(), onClick = {
                        if (typedCode.length < codeLength) onTypedCodeChange(typedCode + character)
                    }, modifier = Modifier.weight(1f).testTag("keypad-btn-$character"))
                }
            }
        }
        // This resets the typed code to empty so the user can start again.
        QuietActionButton("CLEAR INPUT", onClick = { onTypedCodeChange("") })
    }
}

@Composable
private fun QuietInlineButton(label: String, onClick: (() -> Unit)?, modifier: Modifier = Modifier) {
    val colors = ZenvoLorTheme.colors
    val typography = ZenvoLorTheme.typography
    val spacing = ZenvoLorTheme.spacing
    val shape = RoundedCornerShape(4.dp)
    // A null onClick turns off clicking and greys out the label. The border and background share
    // one shape so their corners line up. The 48dp minimum height holds even for one-character
    // keys.
    Box(modifier.heightIn(min = 48.dp).border(BorderStroke(1.dp, colors.divider), shape).background(colors.elevated, shape).clickable(enabled = onClick != null) { onClick?.invoke() }.padding(horizontal = spacing.xs, vertical = spacing.sm), contentAlignment = Alignment.Center) {
        Text(label, color = if (onClick == null) colors.textDisabled else colors.textPrimary, textAlign = TextAlign.Center, style = typography.label)
    }
}

/**
 * Picks each of the 4 characters on its own from 31 options, with repeats allowed. That gives 31^4
 * = 923,521 possible codes.
 */
fun generateClearCode(): String {
    val allowed = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"
    return (1..4).map { allowed[Random.nextInt(allowed.length)] }.joinToString("")
}

private fun shareCodes(context: Context, codes: String) {
    // Sends the codes as plain text through the system chooser, so the user can pick any app that
    // accepts text.
    val intent = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, codes)
    context.startActivity(Intent.createChooser(intent, "Share codes"))
}

private fun copyCodes(context: Context, codes: String) {
    // If no clipboard service is returned, the copy is skipped without an error.
    context.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
        ClipData.newPlainText("ZenvoLor codes", codes)
    )
}

/**
 * Fold a Mode 04 clear verdict into the flow. [beforeSnapshot] is the
 * pre-clear reading used for the history report. Null snapshot = nothing was
 * read before the clear, so no history report can be written.
 */
fun applyClearResult(result: Mode04ClearResult, beforeSnapshot: DtcSnapshot? = null): ClearFlowStep {
    // A verified clear counts as having no codes left afterwards. A failed clear puts its
    // remaining codes in the first list of the after-snapshot.
    val afterSnapshot = when (result) {
        Mode04ClearResult.Cleared -> DtcSnapshot(emptyList(), emptyList(), emptyList())
        is Mode04ClearResult.Failed -> DtcSnapshot(result.remainingCodes, emptyList(), emptyList())
    }
    // A report can only be built from a before-and-after comparison. With no beforeSnapshot, the
    // step carries a null report.
    val report = beforeSnapshot?.let {
        ReportGenerator.build(
            operationName = "Clear emissions-related diagnostic trouble codes and reset readiness monitors",
            operationSuccess = result == Mode04ClearResult.Cleared,
            adapterProfile = null,
            vehicleProfile = null,
            vin = null,
            dtcsBefore = it,
            dtcsAfter = afterSnapshot,
            log = DiagnosticLog(ReportGenerator.newReportId(), System.currentTimeMillis(), "0.9.0.197", null, null),
            appVersion = "0.9.0.197"
        )
    }
    // Cleared and Failed map one-to-one onto the two final steps. The same report is attached to
    // either one.
    return when (result) {
        Mode04ClearResult.Cleared -> ClearFlowStep.Cleared(report)
        is Mode04ClearResult.Failed -> ClearFlowStep.ClearFailed(result.remainingCodes, report)
    }
}

/**
 * Turns a finished clear attempt into the next step, or into null when the attempt was cancelled.
 */
fun clearStepForOutcome(outcome: ClearCodesOutcome, beforeSnapshot: DtcSnapshot?): ClearFlowStep? = when (outcome) {
    is ClearCodesOutcome.Success -> applyClearResult(Mode04ClearResult.Cleared, beforeSnapshot)
    is ClearCodesOutcome.CompletedWithoutEvidence -> ClearFlowStep.Cleared(
        report = null,
        evidenceWarning = "Codes were cleared and verified, but ZenvoLor could not save the diagnostic record.",
        pendingEvidence = outcome
    )
    is ClearCodesOutcome.Failed -> {
        // Only a ClearNotVerified reason carries remaining codes; any other failure reason gives
        // an empty list. For example, ClearNotVerified with ["P0420"] gives ClearFailed(["P0420"],
        // report). A different reason gives ClearFailed([], null), which shows "The clear could
        // not be confirmed."
        val remaining = (outcome.reason as? ClearFailureReason.ClearNotVerified)?.remainingCodes.orEmpty()
        // Only a verified read of remaining codes tells which prior codes were cleared.
        applyClearResult(Mode04ClearResult.Failed(remaining), beforeSnapshot.takeIf { remaining.isNotEmpty() })
    }
    // Returns null here, leaving the caller to decide what to do after a cancel.
    ClearCodesOutcome.Cancelled -> null
}
