package zenvolor

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionState
import zenvolor.db.AppDatabase
import zenvolor.vehicle.IdentityInitGate
import java.io.File

/** The app's own start: ZenvoLorApplication (from the manifest), then MainActivity's navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule(order = 0)
    val loopbackOnly = LoopbackWifiProbes()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun applicationStartsAndMainActivityShowsTheDashboard() {
        assertTrue(compose.activity.application is ZenvoLorApplication)
        compose.onNodeWithText("No adapter connected").assertExists()
        assertEquals(ConnectionState.Disconnected, ConnectionRepositoryHolder.repository.state.value)
        AppDatabase.getDb().openHelper.writableDatabase
        // The identity backfill runs off the main thread and opens the garage gate when it is done.
        runBlocking { withTimeout(10_000) { IdentityInitGate.awaitReady() } }
        // The window as a person would see it, for the README's start command.
        val window = compose.activity.window.decorView
        val image = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(image))
        File("target/app-start.png").outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
