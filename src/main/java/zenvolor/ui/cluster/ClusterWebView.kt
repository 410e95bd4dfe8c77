/*
 * Hosts the cluster page in a WebView and keeps it in step with Compose state. LaunchedEffects
 * push data frames to the server and call guarded window.ZenvoLor functions through
 * evaluateJavascript. ZenvoLorBridge carries actions from the page back into the callbacks. The
 * webView state is the shared handle: it stays null until the AndroidView factory runs, and while
 * it is null the effects make no calls into the page. The page loads once, after the frame effect
 * has set initialFrameSeeded and serverReady is true.
 */
package zenvolor.ui.cluster

import android.content.pm.ActivityInfo
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import zenvolor.cluster.ClusterDataFrame
import zenvolor.cluster.ClusterServerBridge
import zenvolor.cluster.UnitsConfig
import zenvolor.cluster.clusterJson
import zenvolor.ui.entitlement.CommercialAccessPresentation
import zenvolor.ui.state.UiPreferences
import kotlinx.serialization.encodeToString

/**
 * Renders the cluster HTML page in a WebView served by the local [ClusterServerBridge]
 * at http://127.0.0.1:<port>/cluster.html.
 *
 *  - Styling, units and tilt frames are pushed to the server via [ClusterServerBridge.push].
 *  - Edit/Sim/Exit actions arrive from JS through [ZenvoLorBridge] (window.ZenvoLorBridge.*).
 *
 * The page is only loaded once:
 *  1. The local ClusterServerBridge is ready
 *  2. The initial frame has been seeded
 */
@Composable
fun ClusterWebView(
    server: ClusterServerBridge,
    commercialAccess: CommercialAccessPresentation = CommercialAccessPresentation(),
    isEditAllowed: () -> Boolean = { false },
    captureEditAdmission: () -> (() -> Boolean),
    onSaveConfig: (String) -> Unit,
    isSimModeActive: Boolean = false,
    uiPreferences: UiPreferences,
    onExit: () -> Unit,
    onSimModeRequested: () -> Unit,
    onGaugeLongPress: (Int, Boolean) -> Unit,
    onOpenSettings: () -> Unit,
    editModeRequested: Boolean = false,
    gaugeAssignment: Pair<Int, String>? = null,
    restoreSnapshot: String? = null,
    onRestoreConsumed: () -> Unit,
    clusterOptionAssignment: Pair<String, Boolean>? = null,
    onClusterOptionConsumed: () -> Unit,
    units: UnitsConfig? = null,
    modifier: Modifier = Modifier
) {
    // Handed to ZenvoLorBridge so that bridge work runs in this composable's lifetime.
    val scope = rememberCoroutineScope()
    // This is an effect key for edit-access syncing and one of the two gates checked in the
    // AndroidView update block before loading.
    val serverReady by server.isReady.collectAsState()
    // The factory, WebViewClient and bridge are created once and read these holders, so later
    // callers' lambdas take effect without rebuilding the WebView.
    val currentEditAllowed = rememberUpdatedState(isEditAllowed)
    val currentCaptureEditAdmission = rememberUpdatedState(captureEditAdmission)
    val currentOnSaveConfig = rememberUpdatedState(onSaveConfig)

    // The factory sets this and onRelease clears it. Every page call uses ?. so that a missing
    // view makes the call a no-op.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // ── Initial frame seeding ─────────────────────────────────────────────────
    // Tracks whether the initial frame has been pushed to the server.
    var initialFrameSeeded by remember { mutableStateOf(false) }

    // A back press is routed to onExit instead of the default back handling.
    BackHandler { onExit() }

    val activity = LocalActivity.current
    // Keyed on Unit, so the window setup runs once on entry and is undone only when this
    // composable leaves composition.
    DisposableEffect(Unit) {
        val window = activity?.window
        val decorView = activity?.window?.decorView
        // The previous orientation is captured before it is overridden so that onDispose can put
        // it back.
        val prevOrientation = activity?.requestedOrientation

        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_USER

        if (window != null && decorView != null) {
            // Draws edge to edge with the system bars hidden; a swipe shows them only briefly.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            WindowInsetsControllerCompat(window, decorView).run {
                hide(WindowInsetsCompat.Type.systemBars())
                systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }

        onDispose {
            activity?.requestedOrientation = prevOrientation ?: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (window != null && decorView != null) {
                // On exit the system bars are shown again, and decor fitting is left at false.
                WindowCompat.setDecorFitsSystemWindows(window, false)
                WindowInsetsControllerCompat(window, decorView).show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    val tiltSource = rememberAndroidTiltSource()
    val rotation by tiltSource.gaugeRotationDegrees.collectAsState()
    val tiltDeg by tiltSource.tiltDegrees.collectAsState()

    // Fuel tilt: push the clamped tilt to JS setFuelTilt and mirror rotation/tilt into TiltState.
    LaunchedEffect(rotation, tiltDeg) {
        // Clamps the tilt to ±30 degrees; for example 42.5 becomes 30 and -10 stays -10.
        val clampedTilt = tiltDeg.coerceIn(-30f, 30f)
        // toInt truncates toward zero, so a rotation of 89.9 is stored as 89.
        TiltState.rotationDeg = rotation.toInt()
        TiltState.fuelTiltDegrees = clampedTilt
        webView?.evaluateJavascript("if(window.ZenvoLor&&window.ZenvoLor.setFuelTilt)window.ZenvoLor.setFuelTilt($clampedTilt);", null)
    }

    // Styling, sim mode, units and tilt frame; marks the initial frame as seeded once pushed.
    LaunchedEffect(rotation, isSimModeActive, uiPreferences, units) {
        // When no glow color is set, gaugeGlowColor falls back to the graph color.
        server.push(
            ClusterDataFrame(
                theme = uiPreferences.graphColorHex,
                text = uiPreferences.textColorHex,
                isSim = isSimModeActive,
                units = units,
                gaugeGlowEnabled = uiPreferences.gaugeGlowEnabled,
                gaugeGlowColor = uiPreferences.gaugeGlowColorHex ?: uiPreferences.graphColorHex,
                landscapeHome = uiPreferences.clusterLandscapeHomeEnabled,
                layout = uiPreferences.clusterGaugeLayout.key,
                fuelTiltDegrees = tiltDeg.toDouble()
            )
        )
        // The update block reads this state, so flipping it after the first push reruns update,
        // which can then load the page.
        initialFrameSeeded = true
    }

    // Sync edit access to JS and enter edit mode in the WebView when requested.
    LaunchedEffect(editModeRequested, commercialAccess, serverReady) {
        webView?.evaluateJavascript(
            "if(window.ZenvoLor&&window.ZenvoLor.setEditAccess)window.ZenvoLor.setEditAccess(${currentEditAllowed.value()});",
            null
        )
        // Edit mode is entered only when it is both requested and allowed, by setting the page's
        // state.editMode directly.
        if (editModeRequested && currentEditAllowed.value()) {
            webView?.evaluateJavascript("state.editMode = true;", null)
        }
    }

    // Apply gauge type assignment — calls window.ZenvoLor.assignGaugeSlot in JS.
    LaunchedEffect(gaugeAssignment) {
        val (slot, gaugeType) = gaugeAssignment ?: return@LaunchedEffect
        // A disallowed assignment is dropped here, with no consumed callback.
        if (!currentEditAllowed.value()) return@LaunchedEffect
        // Encoding a String as JSON yields a quoted, escaped literal, so Speed becomes "Speed" and
        // can be passed straight as a JS argument.
        val escaped = clusterJson.encodeToString(gaugeType)
        webView?.evaluateJavascript("if(window.ZenvoLor&&window.ZenvoLor.assignGaugeSlot)window.ZenvoLor.assignGaugeSlot($slot,$escaped);", null)
    }

    // Profile restore — calls window.ZenvoLor.restoreState in JS.
    LaunchedEffect(restoreSnapshot) {
        val snap = restoreSnapshot ?: return@LaunchedEffect
        // Backslashes are escaped first so that the ones added for quotes and newlines are not
        // doubled. For example, a\b becomes a\\b and it's becomes it\'s inside the single-quoted
        // JS string.
        val escaped = snap.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r")
        webView?.evaluateJavascript("if(window.ZenvoLor&&window.ZenvoLor.restoreState)window.ZenvoLor.restoreState('$escaped');", null)
        // The snapshot is consumed even when webView is still null, so it is not retried.
        onRestoreConsumed()
    }

    // Apply a cluster option toggle — calls window.ZenvoLor.setOption in JS; always consumes the request.
    LaunchedEffect(clusterOptionAssignment) {
        val assignment = clusterOptionAssignment ?: return@LaunchedEffect
        // A rejected option is still consumed, so the pending request is cleared.
        if (!currentEditAllowed.value()) {
            onClusterOptionConsumed()
            return@LaunchedEffect
        }
        val (optionId, enabled) = assignment
        // Keeps only ASCII letters, digits and underscores, so fuel-gauge! becomes fuelgauge
        // before it goes into a single-quoted JS string.
        val safeId = optionId.replace(Regex("[^A-Za-z0-9_]"), "")
        webView?.evaluateJavascript(
            "if(window.ZenvoLor&&window.ZenvoLor.setOption)window.ZenvoLor.setOption('$safeId',$enabled);",
            null
        )
        // The boolean above is interpolated as the bare literal true or false.
        onClusterOptionConsumed()
    }

    AndroidView(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        factory = { ctx ->
            val port = server.activePort
            WebView(ctx).apply {
                // A black background matches the container so that no light flash shows before the
                // page paints.
                setBackgroundColor(Color.Black.toArgb())
                settings.apply {
                    // JavaScript must be on for the page and for the ZenvoLorBridge interface.
                    // File and content URL access stay off because the page is served over local
                    // HTTP.
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    allowFileAccess = false
                    allowContentAccess = false
                }
                setLayerType(WebView.LAYER_TYPE_HARDWARE, null)
                // Only allow navigation to our local HTTP server
                webViewClient = AllowedHostWebViewClient(
                    allowedHost = "127.0.0.1",
                    allowedPort = port,
                    currentEditAllowed = currentEditAllowed
                )
                // Exposed to the page as window.ZenvoLorBridge.
                addJavascriptInterface(
                    ZenvoLorBridge(
                        isEditAllowed = { currentEditAllowed.value() },
                        captureEditAdmission = { currentCaptureEditAdmission.value() },
                        onSaveConfig = { currentOnSaveConfig.value(it) },
                        onGaugeLongPress = onGaugeLongPress,
                        onSimModeRequested = onSimModeRequested,
                        onOpenSettings = onOpenSettings,
                        onActivateEditMode = {
                            webView?.evaluateJavascript("state.editMode = true;", null)
                        },
                        scope = scope,
                        onExit = onExit,
                        onClusterSnapshotPushed = { snap -> ClusterSnapshotHolder.onSnapshotPushed(snap) }
                    ),
                    "ZenvoLorBridge"
                )
                // Publishing the view lets the effects and the onActivateEditMode callback reach
                // it.
                webView = this
            }
        },
        onRelease = { view ->
            webView = null
            view.removeJavascriptInterface("ZenvoLorBridge")
            view.destroy()
        },
        update = { view ->
            // Only start loading once both conditions are true:
            //   1. Our local HTTP server is ready.
            //   2. The initial frame has been seeded.
            if (serverReady && initialFrameSeeded && view.url == null) {
                // view.url is null only before the first load, so this loads the page once even
                // though update reruns on later state changes.
                view.loadUrl("http://127.0.0.1:${server.activePort}/cluster.html")
            }
        }
    )
}
