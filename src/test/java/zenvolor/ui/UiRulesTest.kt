package zenvolor.ui

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import zenvolor.ui.garage.garageSlotPresentation
import zenvolor.ui.state.CarSettings
import zenvolor.ui.state.SpeedUnit
import zenvolor.ui.state.UnitsPreferences
import zenvolor.ui.state.VehicleSnapshot
import zenvolor.ui.state.systemLabel
import zenvolor.ui.state.toVehicleSnapshot

class UiRulesTest {
    @Test
    fun unitSystemLabels() {
        assertEquals("IMPERIAL", UnitsPreferences().systemLabel())
        assertEquals("CUSTOM", UnitsPreferences(speed = SpeedUnit.KMH).systemLabel())
    }

    @Test
    fun freeUsersKeepSlotOneAndOccupiedSlotsOnly() {
        assertTrue(garageSlotPresentation(index = 1, occupied = false, plusAllowed = false).canSave)
        assertFalse(garageSlotPresentation(index = 3, occupied = false, plusAllowed = false).canActivate)
        val occupied = garageSlotPresentation(index = 3, occupied = true, plusAllowed = false)
        assertTrue(occupied.canActivate)
        assertFalse(occupied.canSave)
    }

    @Test
    fun carSettingsOverlayDropsBlanksAndKeepsConnector() {
        val snapshot = CarSettings(make = "Ford", model = " ").toVehicleSnapshot(VehicleSnapshot(connectorType = "obd2", model = "Old"))
        assertEquals("Ford", snapshot.make)
        assertNull(snapshot.model)
        assertEquals("obd2", snapshot.connectorType)
    }
}
