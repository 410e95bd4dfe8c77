/*
 * Holds fixed composable lambdas, each showing one English caption as a Text inside a RowScope, so
 * a single shared instance of each caption can be passed as button content.
 */
package zenvolor.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable singletons for [UpdateCheckDialog] button labels.
 */
internal object ComposableSingletonsUpdateCheckDialog {
    val `lambda-1682624926`: @Composable RowScope.() -> Unit = {
        Text("Update now")
    }

    val `lambda-836811013`: @Composable RowScope.() -> Unit = {
        Text("Open settings")
    }

    /**
     * Caption for retrying after the user says a permission was granted.
     */
    val `lambda-1933548558`: @Composable RowScope.() -> Unit = {
        Text("I granted it, try again")
    }

    val `lambda-1593105018`: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val `lambda-187913340`: @Composable RowScope.() -> Unit = {
        Text("Check now")
    }
}
