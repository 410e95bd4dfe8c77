/*
 * Shows a modal account dialog that either manages a signed-in account or offers sign-in, sign-up
 * and password-reset forms, switching between the forms with a local mode. It reads the service's
 * state and Google diagnostic flows and derives from the state both the signed-in account and an
 * informational message. Every account action goes through one local launcher. The launcher runs
 * the action in the composition's coroutine scope and holds a busy flag, which disables inputs,
 * buttons and dismissal until the action ends. Form fields, the mode and validation errors live
 * only in remembered local state, so they survive recomposition but are lost when the dialog
 * leaves composition.
 */
package zenvolor.account

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.entitlement.stringKey
import zenvolor.ui.i18n.StringKey
import zenvolor.ui.i18n.tr
import kotlinx.coroutines.launch

/**
 * When commercialAccess is omitted, the caller gets whatever status and permissions a
 * default-constructed presentation carries.
 */
@Composable
fun AccountDialog(
  service: AccountService,
  configuration: AccountConfiguration,
  onDismiss: () -> Unit,
  commercialAccess: CommercialAccessPresentation = CommercialAccessPresentation(),
) {
  val context = LocalContext.current
  val scope = rememberCoroutineScope()
  // Each emission from the service recomposes the dialog, and the account view, the message and
  // the RETRY buttons all follow from this one value.
  val state by service.state.collectAsState()
  val googleDiagnostic by service.googleDiagnostic.collectAsState()
  var mode by remember { mutableStateOf(AccountDialogMode.Login) }
  var email by remember { mutableStateOf("") }
  var password by remember { mutableStateOf("") }
  var confirm by remember { mutableStateOf("") }
  var error by remember { mutableStateOf<String?>(null) }
  var busy by remember { mutableStateOf(false) }
  // This is null unless the state is SignedIn, so this single check chooses between the account
  // view and the forms below.
  val account = (state as? AccountState.SignedIn)?.account
  // Only Error, Unavailable and NeedsEmailVerification produce a message. For a verification state
  // without an email, the text falls back to "your email".
  val transientMessage = when (val current = state) {
    is AccountState.Error -> current.message
    is AccountState.Unavailable -> "ZenvoLor is temporarily unavailable. Your diagnostic tools remain usable offline."
    is AccountState.NeedsEmailVerification -> "Check ${current.email ?: "your email"} for a verification link before signing in."
    else -> null
  }
  // A second tap while an action runs returns at once, which prevents double submission. Clearing
  // error before launch hides a stale message. The finally block resets busy even when the action
  // throws, so the dialog does not stay locked.
  fun launchAction(action: suspend () -> Unit) {
    if (busy) return
    busy = true
    error = null
    scope.launch {
      try {
        action()
      } finally {
        busy = false
      }
    }
  }
  // Back presses and outside taps come through here and are ignored while busy. The CLOSE button
  // calls onDismiss directly but is disabled in the same case.
  fun dismissIfAllowed() {
    if (!busy) onDismiss()
  }
  AlertDialog(
    onDismissRequest = ::dismissIfAllowed,
    confirmButton = { TextButton(onClick = onDismiss, enabled = !busy) { Text("CLOSE") } },
    title = { Text(if (account != null) "ACCOUNT" else when (mode) {
      // The signed-in title takes priority over the mode, so the mode keeps its last value while
      // an account is shown.
      AccountDialogMode.Login -> "SIGN IN"
      AccountDialogMode.Signup -> "CREATE ACCOUNT"
      AccountDialogMode.Reset -> "RESET PASSWORD"
    }) },
    text = {
      Column(
        modifier = Modifier
          .heightIn(max = 520.dp)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Text(tr(commercialAccess.status.stringKey()))
        Text(tr(StringKey.ACCESS_FREE_DIAGNOSTICS))
        // Skip the diagnostic when its code is already part of the shown message.
        val diagnostic = googleDiagnostic?.takeIf { transientMessage?.contains(it.code) != true }
        diagnostic?.let { Text(it.display) }
        // The countdown appears only when a remaining time exists and Plus or Live access is
        // allowed. Negative values clamp to zero and milliseconds are truncated to whole seconds,
        // so 90_500 shows 90 and -200 shows 0 in the {seconds} placeholder.
        commercialAccess.remainingMillis
          ?.takeIf { commercialAccess.plusAllowed || commercialAccess.liveAllowed }
          ?.let { remaining ->
            Text(tr(StringKey.ACCESS_REMAINING).replace("{seconds}", (remaining.coerceAtLeast(0L) / 1_000L).toString()))
          }
        if (account != null) {
          Text(account.email)
          Text(if (account.emailVerified) "Email verified" else "Email verification required")
          // Whether entitlements has a failure picks this button's label and which of the two
          // logout buttons is shown, so exactly one logout button appears.
          val entitlements = (state as? AccountState.SignedIn)?.entitlements
          TextButton(onClick = { launchAction { refreshAccount(service) } }, enabled = !busy) {
            Text(if (entitlements?.failure != null) "RETRY ACCOUNT" else "REFRESH ACCOUNT")
          }
          // Beside a retry, SIGN OUT follows it; otherwise it follows the web links below.
          if (entitlements?.failure != null) TextButton(onClick = { launchAction { logoutAccountAgain(service) } }, enabled = !busy, content = ComposableSingletonsAccountDialog.`lambda$722842174`)
          // The web links are not routed through launchAction, so they stay enabled while busy.
          // The URL comes from configuration.endpoint for the given path.
          TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(configuration.endpoint("/account"))))
          }) { Text(tr(StringKey.UPGRADE_PLUS_WEB)) }
          TextButton(onClick = {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(configuration.endpoint("/account/security/"))))
          }) { Text(tr(StringKey.ACCESS_MANAGE_DEVICES)) }
          if (entitlements?.failure == null) TextButton(onClick = { launchAction { logoutAccount(service) } }, enabled = !busy, content = ComposableSingletonsAccountDialog.`lambda$1601067350`)
          // This button is shown whether or not emailVerified is true.
          Button(onClick = { launchAction { service.resendVerificationEmail() } }, enabled = !busy) { Text("RESEND VERIFICATION") }
        } else {
          // The state message and the local error can appear together. The first comes from the
          // service state; the second comes from sign-up validation or from the reset callback.
          transientMessage?.let { Text(it) }
          error?.let { Text(it) }
          // RETRY and REFRESH DIAGNOSTICS are offered only in the Unavailable state, above the
          // forms.
          if (state is AccountState.Unavailable) {
            TextButton(onClick = { launchAction { service.retryProviderInitialization() } }, enabled = !busy) { Text("RETRY") }
            TextButton(onClick = { launchAction { service.refreshDiagnostics() } }, enabled = !busy) { Text("REFRESH DIAGNOSTICS") }
          }
          // Email and password are shared across modes, so typed text carries into the next form.
          // Switching mode clears only error.
          when (mode) {
            AccountDialogMode.Login -> {
              OutlinedTextField(email, { email = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("EMAIL") }, singleLine = true)
              OutlinedTextField(password, { password = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("PASSWORD") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
              // A blank email disables sign-in, while the password only needs to be non-empty, so
              // a password made only of spaces still enables the button.
              Button(onClick = { launchAction { signIn(service, email, password) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank() && password.isNotEmpty()) { Text("SIGN IN") }
              Button(onClick = { launchAction { signInWithGoogle(service) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy && configuration.googleConfigured) { Text("CONTINUE WITH GOOGLE") }
              TextButton(onClick = { launchAction { linkGoogle(service) } }, enabled = !busy && configuration.googleConfigured) { Text("LINK GOOGLE") }
              TextButton(onClick = { mode = AccountDialogMode.Signup; error = null }) { Text("CREATE ACCOUNT") }
              TextButton(onClick = { mode = AccountDialogMode.Reset; error = null }) { Text("RESET PASSWORD") }
              // Without Google configuration, the Google buttons stay visible but disabled, and
              // this line tells the user why.
              if (!configuration.googleConfigured) Text("Google sign-in is not configured in this build.")
            }
            AccountDialogMode.Signup -> {
              OutlinedTextField(email, { email = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("EMAIL") }, singleLine = true)
              OutlinedTextField(password, { password = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("PASSWORD") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
              OutlinedTextField(confirm, { confirm = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("CONFIRM PASSWORD") }, visualTransformation = PasswordVisualTransformation(), singleLine = true)
              // The checks run in order before any action starts. A 14-character password gets the
              // length error even if confirm differs. A 15-character password that differs from
              // confirm gets the mismatch error. Only when both checks pass does launchAction run
              // signUp.
              Button(onClick = {
                if (password.length < 15) error = "Use at least 15 characters."
                else if (password != confirm) error = "Passwords do not match."
                else launchAction { signUp(service, email, password) }
              }, modifier = Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank() && password.isNotEmpty() && confirm.isNotEmpty()) { Text("CREATE ACCOUNT") }
              TextButton(onClick = { mode = AccountDialogMode.Login; error = null }) { Text("I HAVE AN ACCOUNT") }
            }
            AccountDialogMode.Reset -> {
              Text("Enter your email. If an account exists, ZenvoLor will send reset instructions.")
              OutlinedTextField(email, { email = it }, modifier = Modifier.fillMaxWidth(), enabled = !busy, label = { Text("EMAIL") }, singleLine = true)
              // sendPasswordReset receives a callback that assigns error, so its outcome can show
              // in the error text above the form.
              Button(onClick = { launchAction { sendPasswordReset(service, email, error) { message -> error = message } } }, modifier = Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank()) { Text("SEND RESET EMAIL") }
              TextButton(onClick = { mode = AccountDialogMode.Login; error = null }) { Text("BACK TO SIGN IN") }
            }
          }
        }
        // The spinner follows busy, which only launchAction sets and clears.
        if (busy) CircularProgressIndicator(modifier = Modifier.padding(4.dp))
      }
    },
  )
}
