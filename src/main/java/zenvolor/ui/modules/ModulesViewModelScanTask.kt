/*
 * Captures every argument of one ModulesViewModel.scanStep call in a Function0 object, so the step
 * can be passed around and run wherever a () -> Unit is accepted.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.diagnostics.DiagnosticSession
import com.welrivex.dashobd.layers.DiagnosticScanReport
import com.welrivex.dashobd.obd.GenericScanResult

import zenvolor.diagnostic.snapshot.DiagnosticScanContext

import kotlin.jvm.internal.Ref

/**
 * firstRef and secondRef are Ref.ObjectRef holders shared with whoever created them, so scanStep
 * sees any transaction assigned to them after construction.
 */
internal class ModulesViewModelScanTask(

    private val viewModel: ModulesViewModel,

    private val report: DiagnosticScanReport,

    private val result: LayeredModuleScanTransaction.Result,

    private val onResult: (DiagnosticScanReport?) -> Unit,

    private val session: DiagnosticSession,

    private val sessionLabel: String,

    private val context: DiagnosticScanContext,

    private val startTime: Long,

    private val operationLabel: String,

    private val modules: List<com.welrivex.dashobd.vehicle.VehicleModule>,

    private val names: List<String>,

    private val scanResult: GenericScanResult,

    private val firstRef: Ref.ObjectRef<LayeredModuleScanTransaction>,

    private val secondRef: Ref.ObjectRef<LayeredModuleScanTransaction>

) : Function0<Unit> {

    /**
     * Calling invoke again repeats scanStep with the same captured arguments.
     */
    override fun invoke() = viewModel.scanStep(
        report,
        result,
        onResult,
        session,
        sessionLabel,
        context,
        startTime,
        operationLabel,
        modules,
        names,
        scanResult,
        firstRef,
        secondRef
    )
}
