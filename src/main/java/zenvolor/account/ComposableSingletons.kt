/*
 * Holds each fixed account dialog label as a composable lambda created once with the singleton
 * object, so callers reuse the same instance on every composition; RowScope receivers fit button
 * content slots, receiverless ones fit field label slots.
 */
package zenvolor.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static button and field labels shared by the account dialog.
public object ComposableSingletonsAccountDialog {
  /**
   * Callers reach each label only through these exact property names, so renaming one means
   * updating every reference.
   */
  internal val `lambda$-476394547`: @Composable RowScope.() -> Unit = {
    Text(text = "CLOSE")
  }

  internal val `lambda$1815019418`: @Composable RowScope.() -> Unit = {
    Text(text = "MANAGE ACCOUNT ON WEB")
  }

  internal val `lambda$1873001691`: @Composable RowScope.() -> Unit = {
    Text(text = "CONNECT GOOGLE ON WEB")
  }

  /**
   * Same text as lambda$722842174 but a separate instance; editing one leaves the other unchanged.
   */
  internal val `lambda$1601067350`: @Composable RowScope.() -> Unit = {
    Text(text = "SIGN OUT")
  }

  internal val `lambda$323583047`: @Composable RowScope.() -> Unit = {
    Text(text = "RETRY ACCOUNT")
  }

  internal val `lambda$722842174`: @Composable RowScope.() -> Unit = {
    Text(text = "SIGN OUT")
  }

  /**
   * Receiverless, so it cannot fill a RowScope slot; lambda$650339426 and lambda$514312129 show
   * the same "Email" text.
   */
  internal val `lambda$-645210119`: @Composable () -> Unit = {
    Text(text = "Email")
  }

  internal val `lambda$1225662256`: @Composable () -> Unit = {
    Text(text = "Password")
  }

  internal val `lambda$-1429553201`: @Composable RowScope.() -> Unit = {
    Text(text = "SIGN IN")
  }

  internal val `lambda$-908762746`: @Composable RowScope.() -> Unit = {
    Text(text = "CONTINUE WITH GOOGLE")
  }

  internal val `lambda$-1639072356`: @Composable RowScope.() -> Unit = {
    Text(text = "USE SAVED GOOGLE CREDENTIAL")
  }

  internal val `lambda$-393207789`: @Composable RowScope.() -> Unit = {
    Text(text = "CREATE ACCOUNT")
  }

  internal val `lambda$-1458175020`: @Composable RowScope.() -> Unit = {
    Text(text = "FORGOT PASSWORD")
  }

  internal val `lambda$650339426`: @Composable () -> Unit = {
    Text(text = "Email")
  }

  /**
   * The "15+ characters" rule is only displayed here; nothing in this object checks length.
   */
  internal val `lambda$-1032605223`: @Composable () -> Unit = {
    Text(text = "Password (15+ characters)")
  }

  internal val `lambda$2031069530`: @Composable () -> Unit = {
    Text(text = "Confirm password")
  }

  /**
   * Repeats the text of lambda$-393207789 as its own instance, as lambda$-1104557916 does for
   * lambda$-968530619.
   */
  internal val `lambda$-1484085576`: @Composable RowScope.() -> Unit = {
    Text(text = "CREATE ACCOUNT")
  }

  internal val `lambda$-968530619`: @Composable RowScope.() -> Unit = {
    Text(text = "BACK TO SIGN IN")
  }

  internal val `lambda$514312129`: @Composable () -> Unit = {
    Text(text = "Email")
  }

  internal val `lambda$-1620112873`: @Composable RowScope.() -> Unit = {
    Text(text = "REQUEST RESET")
  }

  internal val `lambda$-1104557916`: @Composable RowScope.() -> Unit = {
    Text(text = "BACK TO SIGN IN")
  }
}
