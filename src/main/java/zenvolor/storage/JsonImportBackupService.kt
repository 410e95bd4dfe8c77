package zenvolor.storage

import zenvolor.undo.UndoManager

/**
 * Backup-prompt orchestrator for JSON import.
 *
 * Before a user imports replacement profile data they are asked whether
 * their current profile state should be backed up.  This service lets the
 * user accept (BackupAndImport), skip (ImportWithoutBackup), or abort (Cancel).
 *
 * Persistence is delegated to the existing [UndoManager] restore-point system.
 */
class JsonImportBackupService(
    private val undoManager: UndoManager,
) {

    /**
     * The CTA labels are constants reused inside backupPromptMessage, so the prompt text always
     * names the same label the button shows. For example, backupPromptMessage("Daily") gives
     * "Backup changes to Daily before import?\nChoose 'Backup and Import' to save a restore point
     * first."
     */
    companion object {
        // ── Prompt vocabulary ─────────────────────────────────────────────

        /** Label for the backup-first confirm CTA. */
        public const val backupCtaLabel: String = "Backup and Import"

        /** Label for the skip-backup CTA. */
        public const val importWithoutBackupLabel: String = "Import Without Backup"

        /** Label for the cancel CTA. */
        public const val cancelLabel: String = "Cancel"

        /**
         * Returns the prompt message that asks the user whether to back up their
         * current profile state before importing.
         *
         * @param profileName  Name of the profile about to be overwritten by the import.
         */
        public fun backupPromptMessage(profileName: String): String =
            "Backup changes to $profileName before import?\n" +
                "Choose '$backupCtaLabel' to save a restore point first."
    }

    /**
     * Executes an import after applying the backup decision.
     *
     * - [BackupPromptDecision.BackupAndImport]: creates a restore point
     *   via [UndoManager] before importing.
     * - [BackupPromptDecision.ImportWithoutBackup]: skips backup; import starts immediately.
     * - [BackupPromptDecision.Cancel]: returns [BackupImportResult.Cancelled] without importing
     *   or involving the undo manager.
     *
     * @param json         Raw JSON string to import.
     * @param profileName  Name used in the restore point label.
     * @param decision     User's backup choice from the prompt.
     */
    public suspend fun importWithBackupPrompt(
        json: String,
        profileName: String,
        decision: BackupPromptDecision,
    ): BackupImportResult = when (decision) {
        is BackupPromptDecision.Cancel -> {
            // No backup, no import.
            BackupImportResult.Cancelled
        }

        is BackupPromptDecision.BackupAndImport -> {
            // Save current state before overwriting it.
            val restorePoint = undoManager.createRestorePoint(
                label = "Before import: $profileName",
            )
            // The restore point is created before the JSON is parsed. A parse error or version
            // mismatch still leaves that restore point behind, but ImportFailed carries no restore
            // point id. The version-mismatch reason reads, for example, "Version mismatch: found
            // 3, supported 1". The when is exhaustive over ImportResult, so a new result variant
            // must be handled here and in the ImportWithoutBackup branch, which repeats the same
            // mapping with a null restore point id. Cancel returns before any import or
            // undo-manager call.
            when (val parsed = ProfileJsonImporter.import(json)) {
                is ProfileJsonImporter.ImportResult.Success ->
                    BackupImportResult.Imported(
                        data          = parsed.data,
                        restorePointId = restorePoint.id,
                    )
                is ProfileJsonImporter.ImportResult.ParseError ->
                    BackupImportResult.ImportFailed(reason = parsed.message)
                is ProfileJsonImporter.ImportResult.VersionMismatch ->
                    BackupImportResult.ImportFailed(
                        reason = "Version mismatch: found ${parsed.foundVersion}, " +
                            "supported ${parsed.supportedVersion}",
                    )
            }
        }

        is BackupPromptDecision.ImportWithoutBackup -> {
            // User explicitly chose to proceed without saving current state.
            when (val parsed = ProfileJsonImporter.import(json)) {
                is ProfileJsonImporter.ImportResult.Success ->
                    BackupImportResult.Imported(
                        data          = parsed.data,
                        restorePointId = null,
                    )
                is ProfileJsonImporter.ImportResult.ParseError ->
                    BackupImportResult.ImportFailed(reason = parsed.message)
                is ProfileJsonImporter.ImportResult.VersionMismatch ->
                    BackupImportResult.ImportFailed(
                        reason = "Version mismatch: found ${parsed.foundVersion}, " +
                            "supported ${parsed.supportedVersion}",
                    )
            }
        }
    }

    // ── Result vocabulary ─────────────────────────────────────────────────

    /**
     * Decision the user made from the backup prompt.
     */
    public sealed class BackupPromptDecision {
        /** User chose to back up current state then import. */
        public object BackupAndImport : BackupPromptDecision()

        /** User chose to import without backing up current state. */
        public object ImportWithoutBackup : BackupPromptDecision()

        /** User chose to cancel; no import should occur. */
        public object Cancel : BackupPromptDecision()
    }

    /** Outcome of [importWithBackupPrompt]. */
    public sealed class BackupImportResult {
        /**
         * Import succeeded.
         *
         * @param data           Parsed import payload.
         * @param restorePointId Id of the restore point created before import,
         *                       or null when the user skipped the backup step.
         */
        public data class Imported(
            val data: ProfileExportData,
            val restorePointId: String?,
        ) : BackupImportResult()

        /** Import was aborted by the user; nothing was imported. */
        public object Cancelled : BackupImportResult()

        /** Parsing/validation failed after the backup step (if any). */
        public data class ImportFailed(val reason: String) : BackupImportResult()
    }
}
