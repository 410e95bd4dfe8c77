package zenvolor.ediabas

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.welrivex.dashobd.vehicle.VehicleOverride
import com.welrivex.dashobd.vehicle.saveVehicleOverride
import elm327.standin.Elm327StandIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.bt.WifiTcpTransport
import zenvolor.bt.sessionKey
import zenvolor.diagnostic.layers.BmwEdiabasDtc
import zenvolor.diagnostic.layers.BmwEdiabasDtcReadResult
import zenvolor.ediabas.data.EdiabasCorpusImportController

/**
 * A BMW module read from the app's holder: the runtime owner binds the in-app EDIABAS host, the
 * engine runs the module's DTC job, and its telegrams go through the app's ELM exchange over a
 * Wi-Fi connection to the ELM327 stand-in, whose DME (address 0x12) answers from its stored codes.
 * The app starts as it does on a phone (ZenvoLorApplication).
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class BmwModuleReadTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * The bindings map discovery to d_motor's IDENT job and the DME's code read to FS_LESEN, whose
     * F_ORT_NR and F_STATUS result fields give each code and its status.
     */
    private fun corpus() = e70Corpus(
        tmp.newFolder(),
        """
        discovery.sgbd=d_motor
        discovery.group=d_0012
        discovery.job=IDENT
        discovery.operationId=bmw.ediabas.module-discovery
        discovery.readOnlyEvidence=reads the VIN
        discovery.contextOperationIds=bmw.ediabas.module-discovery
        dtc.DME.sgbd=d_motor
        dtc.DME.group=d_0012
        dtc.DME.job=FS_LESEN
        dtc.DME.operationId=bmw.ediabas.dtc-read
        dtc.DME.readOnlyEvidence=reads stored codes
        dtc.DME.codeResultField=F_ORT_NR
        dtc.DME.statusResultField=F_STATUS
        """.trimIndent(),
    )

    /**
     * Runs the block on Dispatchers.IO and idles the main looper every 5 ms, so main-thread work
     * the block depends on still runs. The pumping stops after 30 s, and the final await returns
     * the result or rethrows the block's exception.
     */
    private fun <T> onWorker(block: suspend () -> T): T {
        val work = CoroutineScope(Dispatchers.IO).async { block() }
        val deadline = System.currentTimeMillis() + 30_000
        while (!work.isCompleted && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
        return runBlocking { work.await() }
    }

    @Test
    fun readsModuleCodesThroughBoundHostAndElmStandIn() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // A 2010 X5 (E70) entered by hand; the adapter reports no VIN.
        saveVehicleOverride(context, VehicleOverride(year = 2010, make = "BMW", model = "X5"))
        assertTrue(EdiabasCorpusImportController(ConnectionRepositoryHolder.ediabasDataStore).import(corpus()).succeeded)
        bindInAppEdiabasHost(context)
        Elm327StandIn(vin = "", bmwModuleCodes = mapOf(0x12 to mapOf("4A1234" to 0x09, "2F0001" to 0x08))).use { adapter ->
            WifiTcpTransport.saveCustomEndpoint(context, adapter.endpoint)
            val candidate = WifiTcpTransport.resolve(context, adapter.endpoint)!!
            onWorker { ConnectionRepositoryHolder.controller.requestConnect(candidate.sessionKey()) { WifiTcpTransport.connect(context, candidate) } }
            onWorker {
                // Polls every 20 ms until the identity's platform is E70, the platform the corpus
                // covers; the runtime is looked up only after this.
                while (ConnectionRepositoryHolder.vehicleContext.context.value.identity?.platformField?.value != "E70") kotlinx.coroutines.delay(20)
            }

            val runtime = ConnectionRepositoryHolder.bmwEdiabasRuntimeOrNull()!!
            shadowOf(Looper.getMainLooper()).idle()
            val read = onWorker { runtime.readDtcs("DME") }
            assertEquals(
                BmwEdiabasDtcReadResult.Completed(listOf(BmwEdiabasDtc("4A1234", "09"), BmwEdiabasDtc("2F0001", "08"))),
                read,
            )
            assertTrue(adapter.received.any { it.replace(" ", "") == "12031902FF" })
        }
    }
}
