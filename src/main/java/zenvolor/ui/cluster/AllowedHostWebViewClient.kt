/*
 * Limits a WebView to pages from one http host and port, and sends the page its edit access each
 * time a page finishes loading. The edit check is read through a Compose State, so each load sees
 * the latest value.
 */
package zenvolor.ui.cluster

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.State

class AllowedHostWebViewClient(
    private val allowedHost: String,
    private val allowedPort: Int,
    private val currentEditAllowed: State<() -> Boolean>
) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val uri = request.url
        val isAllowed = uri.scheme == "http" &&
            uri.host == allowedHost &&
            uri.port == allowedPort
        return !isAllowed
    }

    override fun onPageFinished(view: WebView, url: String?) {
        // The guard makes this a no-op on pages that do not define window.ZenvoLor.setEditAccess.
        view.evaluateJavascript(
            "if(window.ZenvoLor&&window.ZenvoLor.setEditAccess)" +
                "window.ZenvoLor.setEditAccess(${currentEditAllowed.value()});",
            null
        )
    }
}
