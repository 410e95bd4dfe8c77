/*
 * Runs one installed-module scan for a request's generation and publishes the result. A scan is
 * admitted only while the coroutine is active and the request's generation matches the store's
 * authoritative generation. It is also rejected if the same generation is already registered as
 * active. An admitted scan runs the layer transaction against a fresh dispatch ledger. An atomic
 * lifecycle lets exactly one of the completion, dispatch-rejection or cancellation branches
 * reconcile and publish. Each admitted scan releases its generation again on exit, and every
 * outcome is passed through buildAndPublish, which builds a publication state and publishes it
 * only if the store still accepts that generation and owner.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.DispatchLedgerSnapshot
import com.welrivex.dashobd.layers.ModuleOperationExecution
import com.welrivex.dashobd.layers.PhysicalDispatchRejectedException
import zenvolor.ui.modules.LayeredModuleScanTransaction
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * An empty evidence list yields CANCELLED_BEFORE_SEND; a single CANCELLED_DISPATCH_AMBIGUOUS entry
 * makes the whole state ambiguous.
 */
private fun DispatchLedgerSnapshot.cancelledDispatchState(): CancelledDispatchState =
    if (cancellationEvidence.any { it.execution == ModuleOperationExecution.CANCELLED_DISPATCH_AMBIGUOUS }) {
        CancelledDispatchState.CANCELLED_DISPATCH_AMBIGUOUS
    } else {
        CancelledDispatchState.CANCELLED_BEFORE_SEND
    }

class InstalledModuleScanCoordinator(
    private val publicationStore: InstalledModulePublicationStore,
    private val publicationFactory: InstalledModulePublicationFactory,
    private val snapshotFactory: RawInstalledModuleSnapshotFactory,
    private val ledgerFactory: PhysicalDispatchLedgerFactory,
) {
    private val activeLock = Any()
    /**
     * Generations with a scan in progress on this instance, read and written only while holding
     * activeLock.
     */
    private val activeGenerations = linkedSetOf<Long>()

    suspend fun execute(request: InstalledModuleScanRequest): InstalledModuleScanExecutionResult {
        // An already-cancelled caller gets NotAdmitted before the store or the ledger are touched.
        if (!currentCoroutineContext().isActive) {
            return InstalledModuleScanExecutionResult.NotAdmitted(
                InstalledModulePreAdmissionFailure.CancelledBeforeAdmission,
            )
        }
        // This is read once at admission; publishIfCurrent receives the generation again, so a
        // store that moves on meanwhile is still caught at publish time.
        val currentGeneration = publicationStore.state.value.authoritativeGeneration
        if (currentGeneration != request.generation) {
            return InstalledModuleScanExecutionResult.NotAdmitted(
                InstalledModulePreAdmissionFailure.GenerationMismatch(request.generation, currentGeneration),
            )
        }
        // A duplicate request returns a published rejection here, before the try block, so the
        // running scan's registration is not removed by this call's finally.
        if (!register(request.generation)) {
            val failure = ModuleReconciliationFailure.ScanAlreadyActive(request.generation)
            return buildAndPublish(
                request = request,
                outcome = InstalledModuleReconciler.rejected(request.generation, NonEmptyList.of(failure)),
                transaction = null,
            )
        }
        val ledger = try {
            ledgerFactory.create(request.generation)
        } catch (throwable: Throwable) {
            // The try/finally that normally releases the generation has not been entered yet, so
            // it is released here before rethrowing.
            unregister(request.generation)
            throw throwable
        }
        // Exactly one terminal branch (completion, rejection or cancellation) may claim the lifecycle.
        val lifecycle = AtomicReference(Lifecycle.RUNNING)
        try {
            // Checking both before and after the transaction sends a cancellation that arrived
            // meanwhile to the cancellation branch instead of reconciling a cancelled run.
            currentCoroutineContext().ensureActive()
            val transaction = request.executeLayerTransaction(ledger)
            currentCoroutineContext().ensureActive()
            // A failed check throws IllegalStateException, which the generic Throwable branch
            // below handles by closing the ledger and rethrowing.
            check(
                lifecycle.compareAndSet(Lifecycle.RUNNING, Lifecycle.TERMINALIZING),
            ) { "The installed-module scan already selected a terminal branch." }
            // The snapshot and the reconciler both use the ledger returned by close, so they see
            // the same final dispatch record.
            val finalLedger = ledger.close()
            val snapshot = snapshotFactory.create(request.generation, transaction, finalLedger)
            val outcome = InstalledModuleReconciler.reconcile(request.generation, snapshot, finalLedger)
            return buildAndPublish(request, outcome, transaction).also {
                lifecycle.set(Lifecycle.TERMINAL)
            }
        } catch (failure: PhysicalDispatchRejectedException) {
            check(
                lifecycle.compareAndSet(Lifecycle.RUNNING, Lifecycle.TERMINALIZING),
            ) { "The installed-module scan already selected a terminal branch." }
            ledger.close()
            return buildAndPublish(
                request = request,
                outcome = InstalledModuleReconciler.rejected(
                    request.generation,
                    NonEmptyList.of(ModuleReconciliationFailure.DispatchAdmissionFailure(failure.failure)),
                ),
                transaction = null,
            ).also {
                lifecycle.set(Lifecycle.TERMINAL)
            }
        } catch (cancellation: CancellationException) {
            // On the JVM, coroutine cancellation is this same exception type. If another branch
            // already claimed the lifecycle, the cancellation propagates unchanged.
            if (!lifecycle.compareAndSet(Lifecycle.RUNNING, Lifecycle.CANCELLING)) {
                throw cancellation
            }
            // NonCancellable lets the ledger cancellation, the reconciliation and the publishing
            // finish inside a cancelled coroutine; the cancelled outcome is returned instead of
            // rethrown.
            return withContext(NonCancellable) {
                // Despite its name, finalLedger holds the CancelledDispatchState derived from the
                // snapshot that cancel returns.
                val finalLedger = ledger.cancel().cancelledDispatchState()
                val outcome = InstalledModuleReconciler.cancelled(request.generation, finalLedger)
                buildAndPublish(request, outcome, transaction = null).also {
                    lifecycle.set(Lifecycle.CANCELLED)
                }
            }
        } catch (failure: Throwable) {
            withContext(NonCancellable) {
                // A failing close is attached as suppressed, so the original failure is what the
                // caller sees.
                runCatching { ledger.close() }.onFailure(failure::addSuppressed)
            }
            throw failure
        } finally {
            // This runs on every exit from the try, cancellation included, so a later request for
            // the same generation can register again.
            withContext(NonCancellable) {
                unregister(request.generation)
            }
        }
    }

    /**
     * A factory rejection returns BuildRejected without touching the store; otherwise the store's
     * publish result decides between Published and NotPublished.
     */
    private fun buildAndPublish(
        request: InstalledModuleScanRequest,
        outcome: InstalledModuleScanOutcome,
        transaction: LayeredModuleScanTransaction.Result?,
    ): InstalledModuleScanExecutionResult {
        val builtState = when (
            val created = publicationFactory.create(
                expectedGeneration = request.generation,
                outcome = outcome,
                transaction = transaction,
                inputs = request.presentationInputs,
            )
        ) {
            is InstalledModulePublicationBuildResult.Built -> created.state
            is InstalledModulePublicationBuildResult.Rejected ->
                return InstalledModuleScanExecutionResult.BuildRejected(outcome, created.failure)
        }
        return when (
            val published = publicationStore.publishIfCurrent(
                expectedGeneration = request.generation,
                completeState = builtState,
                isPublicationOwnerCurrent = request.isPublicationOwnerCurrent,
            )
        ) {
            is InstalledModulePublishResult.Published ->
                InstalledModuleScanExecutionResult.Published(outcome, published.state)
            is InstalledModulePublishFailure ->
                InstalledModuleScanExecutionResult.NotPublished(outcome, published)
        }
    }

    /**
     * Returns false when the generation is already active, which is how execute detects a
     * concurrent scan.
     */
    private fun register(generation: Long): Boolean = synchronized(activeLock) {
        activeGenerations.add(generation)
    }

    private fun unregister(generation: Long) {
        synchronized(activeLock) {
            activeGenerations.remove(generation)
        }
    }

    private enum class Lifecycle {
        RUNNING,
        CANCELLING,
        CANCELLED,
        TERMINALIZING,
        TERMINAL,
    }
}
