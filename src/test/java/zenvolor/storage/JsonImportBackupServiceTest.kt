/*
 * Checks that JsonImportBackupService imports a profile export according to the prompt decision.
 * It can back up first by adding a restore point to UndoManager, import without a backup, or
 * cancel. The first test follows a backup-first import to its single restore point and undoes it.
 * The second feeds a wrong version, a missing field and text that is not JSON, and cancels once.
 * None of those calls may leave anything to undo.
 */
package zenvolor.storage

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import zenvolor.profile.ProfileRepository
import zenvolor.storage.JsonImportBackupService.BackupImportResult
import zenvolor.storage.JsonImportBackupService.BackupPromptDecision
import zenvolor.undo.UndoManager

class JsonImportBackupServiceTest {
    /**
     * A minimal version 1 export; the second test derives its wrong-version input by replacing the
     * version text.
     */
    private val export = """
        {"version":1,"profileId":"p1","profileName":"Daily","vehicleCategoryName":"CAR",
         "layoutTypeName":"CUSTOM_1","customSlotSignals":{"CAR":["ENGINE_RPM","VEHICLE_SPEED"]},
         "exportedAt":1700000000000}
    """.trimIndent()

    @Test
    fun backupFirstImportLeavesARestorePointToUndo() = runBlocking {
        val undo = UndoManager(ProfileRepository())
        val result = JsonImportBackupService(undo)
            .importWithBackupPrompt(export, "Daily", BackupPromptDecision.BackupAndImport)
        result as BackupImportResult.Imported
        assertEquals("p1", result.data.profileId)
        assertEquals(listOf("ENGINE_RPM", "VEHICLE_SPEED"), result.data.customSlotSignals["CAR"])
        // The import returns the id of the only restore point UndoManager holds.
        assertEquals(undo.restorePoints().single().id, result.restorePointId)
        // The label is built from the profile name argument, "Daily", not from the export's
        // profileName field.
        assertEquals("Before import: Daily", undo.restorePoints().single().label)
        assertTrue(undo.undo())
        // After one undo nothing is left, so the import recorded exactly one undoable step.
        assertFalse(undo.canUndo())
    }

    @Test
    fun badExportsFailWithoutImportingAndCancelTouchesNothing() = runBlocking {
        val undo = UndoManager(ProfileRepository())
        val service = JsonImportBackupService(undo)
        assertEquals(
            BackupImportResult.ImportFailed("Version mismatch: found 3, supported 1"),
            service.importWithBackupPrompt(export.replace("\"version\":1", "\"version\":3"), "Daily", BackupPromptDecision.ImportWithoutBackup),
        )
        // Only profileId is present; the test checks for failure but not the message.
        val missing = service.importWithBackupPrompt("""{"profileId":"p1"}""", "Daily", BackupPromptDecision.ImportWithoutBackup)
        assertTrue(missing is BackupImportResult.ImportFailed)
        assertTrue(service.importWithBackupPrompt("not json", "Daily", BackupPromptDecision.ImportWithoutBackup) is BackupImportResult.ImportFailed)
        assertEquals(BackupImportResult.Cancelled, service.importWithBackupPrompt(export, "Daily", BackupPromptDecision.Cancel))
        // Every call here used ImportWithoutBackup or Cancel, so no restore point was made.
        assertFalse(undo.canUndo())
    }
}
