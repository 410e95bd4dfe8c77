/*
 * Hosts the settings dialog for a diagnostic data corpus. Its three remembered states are a
 * revision counter, a failure detail and a remove-confirmation flag. The import, revalidate and
 * remove actions all change the controller's stored corpus, and each one ends by incrementing the
 * counter. The counter is the key of the remembered corpus state, so the dialog reads the
 * controller again only after an action and not on every recomposition.
 */
package zenvolor

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.ediabas.data.EdiabasCorpusImportController
import zenvolor.ui.settings.BmwEdiabasDataDialog
import zenvolor.ui.settings.BmwEdiabasDataRemoveConfirmDialog

/**
 * The BMW EDIABAS data dialog that settings opens: import (or replace) through the storage access
 * picker, revalidate, and remove after confirmation. Each action bumps the state revision so the
 * dialog re-reads the persisted corpus state.
 */
@Composable
internal fun BmwEdiabasDataHost(onDismiss: () -> Unit) {
    // The composition's context is captured for the import work that the picker result launches.
    val context = LocalContext.current
    // Built once while this host stays in composition, over the holder's shared data store, so
    // recompositions reuse the same controller.
    val controller = remember { EdiabasCorpusImportController(ConnectionRepositoryHolder.ediabasDataStore) }
    // Its value is the key of the remembered state read below, so any increment forces a new
    // currentState() call.
    val stateRevision = remember { mutableIntStateOf(0) }
    // Only the import work receives this state. While it is non-null, it is shown in place of the
    // stored state's detail.
    val failedDetail = remember { mutableStateOf<String?>(null) }
    val confirmRemove = remember { mutableStateOf(false) }
    // Tied to this composable: leaving composition cancels an import that is still running.
    val scope = rememberCoroutineScope()
    // OpenDocumentTree gives null when the user backs out of the picker, and then no work is
    // launched.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocumentTree()) { treeUri ->
        if (treeUri != null) {
            // The import runs on the IO dispatcher. The launched coroutine's own scope is handed
            // to the work object as its argument.
            scope.launch(Dispatchers.IO) {
                BmwEdiabasImportWork(context, treeUri, controller, failedDetail, stateRevision)(this)
            }
        }
    }
    // Example: the revision starts at 0 and the state is read once. After a revalidate it is 1,
    // and the next composition reads it again.
    val state = remember(stateRevision.intValue) { controller.currentState() }
    // Removal is offered if either count is positive. For example, no PRG files but three VAG ECU
    // files still enables it.
    BmwEdiabasDataDialog(
        status = state.status.name,
        detail = failedDetail.value ?: state.detail,
        bmwPrgCount = state.bmwPrgCount,
        bmwGrpCount = state.bmwGrpCount,
        shortFingerprint = state.shortFingerprint,
        declaredPlatforms = state.declaredBmwPlatforms,
        canRemove = state.bmwPrgCount > 0 || state.vagEcuFileCount > 0,
        onDismiss = onDismiss,
        onImport = { picker.launch(null) },
        onRevalidate = { RevalidateEdiabasCorpus(controller, stateRevision)() },
        onRequestRemove = { confirmRemove.value = true },
    )
    // The confirmation is composed alongside the data dialog, not in place of it.
    if (confirmRemove.value) {
        // Cancelling only clears the flag; the controller is not called.
        BmwEdiabasDataRemoveConfirmDialog(
            onConfirm = { RemoveEdiabasCorpus(controller, stateRevision, confirmRemove)() },
            onCancel = { confirmRemove.value = false },
        )
    }
}

/** Revalidates the installed corpus and has the dialog re-read its state. */
internal fun revalidateEdiabasCorpus(controller: EdiabasCorpusImportController, stateRevision: MutableIntState) {
    // Revalidation runs before the revision bump, so the re-read sees its result.
    controller.revalidate()
    stateRevision.intValue += 1
}

/** Removes the installed corpus once confirmed, closes the confirmation and re-reads the state. */
@Suppress("UNCHECKED_CAST")
internal fun removeEdiabasCorpus(controller: EdiabasCorpusImportController, stateRevision: MutableIntState, confirm: MutableState<*>) {
    // The corpus is removed before the flag closes and the revision changes. The unchecked cast
    // requires confirm to hold a Boolean.
    controller.remove()
    (confirm as MutableState<Boolean>).value = false
    stateRevision.intValue += 1
}
