/*
 * Plain unit tests of UI state helpers: the label for a units preference set, the dashboard state
 * derived from the paired Bluetooth adapter list, and how car settings overlay an existing vehicle
 * snapshot.
 */
package zenvolor.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import zenvolor.pairedAdapterDashboardState
import zenvolor.PairedBluetoothAdapter
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.SpeedUnit
import zenvolor.ui.state.UnitsPreferences
import zenvolor.ui.state.VehicleSnapshot
import zenvolor.ui.state.systemLabel
import zenvolor.ui.state.toVehicleSnapshot

class UiRulesTest {
    @Test
    fun unitSystemLabels() {
        // Default preferences read IMPERIAL; changing only speed to KMH gives CUSTOM.
        assertEquals("IMPERIAL", UnitsPreferences().systemLabel())
        assertEquals("CUSTOM", UnitsPreferences(speed = SpeedUnit.KMH).systemLabel())
    }

    @Test
    fun pairedAdapterStateNamesTheFirstAdapterOrAsksForSettings() {
        // With no paired adapters the action is to open Bluetooth settings; with some, the first
        // one is named and the action is REFRESH.
        assertEquals("OPEN BLUETOOTH SETTINGS", pairedAdapterDashboardState(emptyList()).adapterActionLabel)
        val state = pairedAdapterDashboardState(listOf(PairedBluetoothAdapter("OBDII", "AA:BB")))
        assertEquals("OBDII", state.adapterName)
        assertEquals("REFRESH", state.adapterActionLabel)
    }

    @Test
    fun carSettingsOverlayDropsBlanksAndKeepsConnector() {
        // The blank model clears the old "Old" value to null rather than keeping it. connectorType
        // is kept from the base snapshot because CarSettings does not set it here.
        val snapshot = CarSettings(make = "Ford", model = " ").toVehicleSnapshot(VehicleSnapshot(connectorType = "obd2", model = "Old"))
        assertEquals("Ford", snapshot.make)
        assertNull(snapshot.model)
        assertEquals("obd2", snapshot.connectorType)
    }
}
