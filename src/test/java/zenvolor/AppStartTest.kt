package zenvolor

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
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.ConnectionState
import zenvolor.db.AppDatabase
import zenvolor.vehicle.IdentityInitGate

/** The app's own start: ZenvoLorApplication (from the manifest), then MainActivity's navigation. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class AppStartTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun applicationStartsAndMainActivityShowsTheDashboard() {
        assertTrue(compose.activity.application is ZenvoLorApplication)
        compose.onNodeWithText("No adapter connected").assertExists()
        assertEquals(ConnectionState.Disconnected, ConnectionRepositoryHolder.repository.state.value)
        AppDatabase.getDb().openHelper.writableDatabase
        // The identity backfill runs off the main thread and opens the garage gate when it is done.
        runBlocking { withTimeout(10_000) { IdentityInitGate.awaitReady() } }
    }
}
