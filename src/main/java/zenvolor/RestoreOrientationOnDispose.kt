package zenvolor

import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * On dispose, locks the hosting Activity back to portrait and re-shows the
 * system bars.
 */
internal class RestoreOrientationOnDispose(
    private val activity: ComponentActivity?,
    private val controller: WindowInsetsControllerCompat?,
) : DisposableEffectResult {
    override fun dispose() {
        // Portrait is forced whatever the orientation was before; a null activity skips only this
        // step.
        activity?.requestedOrientation =
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // A null controller skips this step; orientation is still restored.
        controller?.show(WindowInsetsCompat.Type.systemBars())
    }
}
