package zenvolor.ui.cluster

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.StateFlow

/**
 * Sorgente del tilt del gauge, dal sensore interno (TYPE_GRAVITY/accelerometro).
 * Senza sensore il gauge resta a 0.
 */
interface TiltSource {
    /** Tilt in gradi. */
    val tiltDegrees: StateFlow<Float>
    val gaugeRotationDegrees: StateFlow<Float>
}

@Composable
fun rememberAndroidTiltSource(): AndroidTiltSource {
    val context = LocalContext.current
    val source = remember(context) { AndroidTiltSource(context) }
    // Keyed on source: a new context yields a new source, and the old one is stopped before this
    // one starts.
    DisposableEffect(source) {
        source.start()
        onDispose { source.stop() }
    }
    return source
}
