/*
 * Exercises EdiabasCorpusImportController against a fresh EdiabasDataStore in the application's
 * files directory. One test covers import, revalidate and remove on a good folder. The other
 * covers a refused import, a partly covered platform and a damaged installed tree, in that order.
 * corpus() builds a source folder with one PRG and one GRP under Ecu, plus the data properties
 * naming the given platforms.
 */
package zenvolor.ediabas

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import zenvolor.ediabas.data.EdiabasCorpusImportController
import zenvolor.ediabas.data.EdiabasCorpusUiStatus
import zenvolor.ediabas.data.EdiabasDataStore
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EdiabasCorpusTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * Defaults to E70; the F15 case gets data whose platforms do not include the requested one.
     */
    private fun corpus(platforms: String = "E70"): File = tmp.newFolder().apply {
        File(this, "Ecu").mkdirs()
        File(this, "Ecu/d_motor.prg").writeBytes(ByteArray(64) { it.toByte() })
        File(this, "Ecu/d_0012.grp").writeBytes(ByteArray(32) { 7 })
        File(this, "zenvolor-ediabas-data.properties").writeText("formatVersion=1\nplatforms=$platforms\n")
    }

    /**
     * Each call builds its own store and controller, separate from the app-wide store in
     * ConnectionRepositoryHolder.
     */
    private fun controller(): Pair<EdiabasDataStore, EdiabasCorpusImportController> {
        val store = EdiabasDataStore(ApplicationProvider.getApplicationContext<Application>().filesDir)
        return store to EdiabasCorpusImportController(store)
    }

    @Test
    fun importRevalidateAndRemoveDataFolder() {
        val (store, controller) = controller()
        val imported = controller.import(corpus())
        assertTrue(imported.succeeded)
        assertEquals(EdiabasCorpusUiStatus.READY, imported.state.status)
        assertEquals(1, imported.state.bmwPrgCount)
        assertEquals(1, imported.state.bmwGrpCount)
        assertEquals(12, imported.state.shortFingerprint?.length)
        // The installed copy lives under the manifest's root, apart from the source folder.
        assertTrue(File(store.manifest()!!.root, "Ecu/d_motor.prg").isFile)

        assertEquals(EdiabasCorpusUiStatus.READY, controller.revalidate().status)

        assertEquals(EdiabasCorpusUiStatus.NOT_INSTALLED, controller.remove().status)
        assertEquals(null, store.manifest())
    }

    @Test
    fun importRules() {
        val (store, controller) = controller()
        // A folder without PRG files is refused and nothing is installed.
        val empty = tmp.newFolder().apply { File(this, "Ecu").mkdirs() }
        val refused = controller.import(empty)
        assertFalse(refused.succeeded)
        assertEquals(EdiabasCorpusUiStatus.NOT_INSTALLED, controller.currentState().status)

        // Data without coverage for the requested platform is only partly ready.
        assertEquals(EdiabasCorpusUiStatus.PARTIALLY_READY, controller.import(corpus("F15")).state.status)

        // A damaged installed tree is found on revalidation.
        File(store.manifest()!!.root, "Ecu/d_0012.grp").delete()
        // The GRP was deleted from the tree the F15 import installed, so this step depends on that
        // import having succeeded.
        assertEquals(EdiabasCorpusUiStatus.INVALID, controller.revalidate().status)
        // Removes the installed data so the store is left empty.
        controller.remove()
    }
}
