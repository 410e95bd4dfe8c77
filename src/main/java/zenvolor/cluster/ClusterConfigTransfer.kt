package zenvolor.cluster

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialActionRejection
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper
import zenvolor.entitlement.ZenvoLorFeature
import java.io.File

/** Gated export and import of the cluster configuration as JSON text. */
object ClusterConfigTransfer {

    /**
     * Captures the admission for [feature] now. The returned check is true only while the
     * feature is still allowed and, for a [CommercialAccessSource], the captured admission is
     * still current.
     */
    fun captureCurrentAction(gatekeeper: FeatureGatekeeper, feature: ZenvoLorFeature): () -> Boolean {
        val source = gatekeeper as? CommercialAccessSource
            ?: return { gatekeeper.isAllowed(feature) }
        val admission = source.admit(feature)
        return { admission != null && gatekeeper.isAllowed(feature) && source.isCurrent(admission) }
    }

    /** Hands the stored configuration to [write] when JSON import/export is admitted. */
    fun performExport(
        filesDir: File,
        gate: FeatureGatekeeper,
        admission: CommercialAdmission,
        write: (String) -> Unit,
    ): CommercialActionResult<Unit> {
        check(gate, admission)?.let { return it }
        write(ClusterConfigStore(filesDir).load())
        return CommercialActionResult.Completed(Unit)
    }

    /** Reads the text from [read] and stores it as the configuration when admitted and valid. */
    fun performImport(
        filesDir: File,
        gate: FeatureGatekeeper,
        admission: CommercialAdmission,
        read: () -> String,
    ): CommercialActionResult<Unit> {
        check(gate, admission)?.let { return it }
        val text = read()
        // The admission is checked again after reading, as access may change meanwhile.
        check(gate, admission)?.let { return it }
        return ClusterConfigStore(filesDir).save(text)
    }

    private fun check(gate: FeatureGatekeeper, admission: CommercialAdmission): CommercialActionResult<Nothing>? {
        val result = gate.require(ZenvoLorFeature.JSON_IMPORT_EXPORT)
        if (result is FeatureGateResult.Blocked) return CommercialActionResult.Blocked(result)
        val source = gate as? CommercialAccessSource
        val stale = admission.feature != ZenvoLorFeature.JSON_IMPORT_EXPORT ||
            (source != null && !source.isCurrent(admission))
        return if (stale) CommercialActionResult.Rejected(CommercialActionRejection.STALE_ACTION) else null
    }
}
