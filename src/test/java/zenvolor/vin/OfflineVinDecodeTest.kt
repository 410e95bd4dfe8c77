/*
 * Tests the offline decoder on its bundled vPIC asset, and the autofill repository's cache with no
 * network. The second test builds the repository offline with the decoder as its client. Its first
 * lookup must decode, and the second lookup of the same VIN must come from the cache that the
 * first one filled.
 */
package zenvolor.vin

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.welrivex.dashobd.vehicle.profile.FieldSource
import com.welrivex.dashobd.vin.VinLookupOutcome
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.db.AppDatabase
import zenvolor.decodeVinWithNhtsa

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineVinDecodeTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val vin = "1FTEW1EF6GFA12345"

    @Test
    fun decodesFromTheBundledVpicAsset() = runBlocking {
        // The year code G stands for 1986 and 2016, so the model year comes as a hint.
        val result = CorgiOfflineVinDecoder(context).use { it.decode(vin, 2016).getOrThrow() }
        assertEquals("2016", result.modelYear)
        assertEquals("FORD" to "F-150", result.make to result.model)
        assertEquals("5.0", result.displacementL)
        assertEquals("8", result.engineCylinders)
        assertEquals("Gasoline", result.fuelTypePrimary)
        // decodeVinWithNhtsa gives null for the 16 characters left after dropping the VIN's last
        // one.
        assertNull(context.decodeVinWithNhtsa(vin.dropLast(1)))
    }

    @Test
    fun autofillDecodesOfflineThenAnswersFromItsCache() = runBlocking {
        AppDatabase.initForTest(context)
        val db = AppDatabase.getDb()
        CorgiOfflineVinDecoder(context).use { decoder ->
            val repository = VinAutofillRepository(
                cacheDao = db.vinLookupCacheDao(),
                client = decoder,
                isOnline = { false },
                lookupRequiresNetwork = false,
                fieldSource = FieldSource.LocalVin,
            )
            // The VIN is padded with spaces and lower-cased, yet the second lookup, made with the
            // plain VIN, is expected to hit the cache. The test therefore relies on the repository
            // normalizing the key.
            val first = repository.lookup(" ${vin.lowercase()} ", 2016) as VinLookupOutcome.Decoded
            assertFalse(first.fromCache)
            assertEquals("FORD" to "F-150", first.patch.make to first.patch.model)
            assertEquals(2016, first.patch.year)
            val second = repository.lookup(vin, 2016) as VinLookupOutcome.Decoded
            assertTrue(second.fromCache)
            assertEquals(first.patch.model, second.patch.model)
        }
        db.close()
    }
}
