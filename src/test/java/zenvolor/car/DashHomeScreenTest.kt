/*
 * Builds the car screen on a test CarContext with no connection and checks its list: a status row,
 * a row saying no codes are stored, then five reading rows in a fixed order.
 */
package zenvolor.car

import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.testing.TestCarContext
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Android Auto: the car screen reads the app's connection repository (the app starts from the manifest). */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class DashHomeScreenTest {
    @Test
    fun carScreenShowsStatusCodesAndReadings() {
        val carContext = TestCarContext.createCarContext(ApplicationProvider.getApplicationContext())
        // The cast fails the test if the screen returns any other template type.
        val template = DashHomeScreen(carContext).onGetTemplate() as ListTemplate
        val rows = template.singleList!!.items.map { it as Row }
        assertEquals("Status: Disconnected", rows[0].title.toString())
        assertEquals("No stored DTCs", rows[1].texts.single().toString())
        // drop(2) skips the status and code rows, so only the reading titles are compared, in
        // order.
        assertEquals(listOf("RPM", "Speed km/h", "Coolant C", "Throttle %", "Battery V"), rows.drop(2).map { it.title.toString() })
    }
}
