/*
 * Checks ClusterConfigStore and ClusterConfigTransfer on temporary folders. It covers saving and
 * loading layout JSON, export and import gated by tier, and rejection of text that is not a JSON
 * object. It also covers layout profiles and a captured restoration. Gate allows every feature
 * unless the tier is FREE, so the tier passed in alone decides each gated result.
 */
package zenvolor.cluster

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.ZenvoLorTier

class ClusterConfigStoreTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * A JSON object with a nested object, used as the layout throughout; each load is expected to
     * return it unchanged.
     */
    private val layout = """{"slots":["rpm","boost"],"options":{"glow":true}}"""

    private class Gate(override val currentTier: ZenvoLorTier) : FeatureGatekeeper {
        override fun isAllowed(feature: ZenvoLorFeature) = currentTier != ZenvoLorTier.FREE
        override fun require(feature: ZenvoLorFeature): FeatureGateResult =
            if (isAllowed(feature)) FeatureGateResult.Allowed else FeatureGateResult.Blocked(ZenvoLorTier.PLUS, feature)
    }

    /**
     * Every call issues a fresh admission for JSON_IMPORT_EXPORT, so each transfer gets its own.
     */
    private fun admission() = CommercialAdmission.issue(ZenvoLorFeature.JSON_IMPORT_EXPORT, null, 0L, this)

    @Test
    fun layoutSavesLoadsExportsAndImportsAsJson() {
        val dir = tmp.newFolder()
        val store = ClusterConfigStore(dir)
        assertTrue(store.save(layout) is CommercialActionResult.Completed)
        // A second store on the same folder loads the layout back, so the layout is kept in the
        // folder and not only in the first instance.
        assertEquals(layout, ClusterConfigStore(dir).load())

        var exported = ""
        // The callback receives the exported text, which is captured here for the import below.
        val export = ClusterConfigTransfer.performExport(dir, Gate(ZenvoLorTier.PLUS), admission()) { exported = it }
        assertTrue(export is CommercialActionResult.Completed)
        assertEquals(layout, exported)

        val other = tmp.newFolder()
        // The import callback supplies the exported text to an empty folder, completing the round
        // trip.
        val import = ClusterConfigTransfer.performImport(other, Gate(ZenvoLorTier.PLUS), admission()) { exported }
        assertTrue(import is CommercialActionResult.Completed)
        assertEquals(layout, ClusterConfigStore(other).load())
    }

    @Test
    fun transferRules() {
        val dir = tmp.newFolder()
        ClusterConfigStore(dir).save(layout)
        // FREE is refused and nothing is written.
        var written = false
        assertTrue(ClusterConfigTransfer.performExport(dir, Gate(ZenvoLorTier.FREE), admission()) { written = true } is CommercialActionResult.Blocked)
        assertFalse(written)
        assertTrue(ClusterConfigTransfer.performImport(dir, Gate(ZenvoLorTier.FREE), admission()) { "{}" } is CommercialActionResult.Blocked)
        // The blocked import left the stored layout as it was.
        assertEquals(layout, ClusterConfigStore(dir).load())
        // Text that is not a JSON object is rejected.
        assertTrue(ClusterConfigTransfer.performImport(dir, Gate(ZenvoLorTier.PLUS), admission()) { "not json" } is CommercialActionResult.Rejected)
        // A rejected import also keeps the stored layout.
        assertEquals(layout, ClusterConfigStore(dir).load())
    }

    @Test
    fun storeRules() {
        val store = ClusterConfigStore(tmp.newFolder())
        // An empty folder loads as an empty JSON object, and a JSON array is refused on save.
        assertEquals("{}", store.load())
        assertTrue(store.save("[1]") is CommercialActionResult.Rejected)

        // Profiles: an applied profile becomes the configuration once; an empty slot changes nothing.
        assertFalse(store.applyStoredLayoutProfile("Balanced", 2))
        store.saveLayoutProfile("Balanced", 2, layout)
        assertTrue(store.applyStoredLayoutProfile("Balanced", 2))
        assertFalse(store.applyStoredLayoutProfile("Balanced", 2))
        assertEquals(layout, store.load())
        // Slot 2 is now recorded as the active slot for the profile name Balanced.
        assertEquals(2, store.activeLayoutProfile("Balanced"))

        // A captured restoration brings a cleared profile and its active slot back.
        val restore = store.captureProfileRestoration("Balanced", 2)
        store.clearLayoutProfile("Balanced", 2)
        assertNull(store.loadLayoutProfile("Balanced", 2))
        assertNull(store.activeLayoutProfile("Balanced"))
        // Calling the captured function writes back both the profile text and its active slot.
        restore()
        assertEquals(layout, store.loadLayoutProfile("Balanced", 2))
        assertEquals(2, store.activeLayoutProfile("Balanced"))

        // After reset the store loads as the same empty object as a new folder.
        store.reset()
        assertEquals("{}", store.load())
    }
}
