/*
 * Builds an extended report only while supporting-data reports are allowed, checking access before
 * and after assembly; otherwise it returns Blocked naming the LIVE tier.
 */
package zenvolor.report

import zenvolor.entitlement.CommercialAccessSource
import zenvolor.entitlement.CommercialActionResult
import zenvolor.entitlement.CommercialAdmission
import zenvolor.entitlement.ZenvoLorFeature
import zenvolor.entitlement.ZenvoLorTier
import zenvolor.entitlement.DefaultFeatureGatekeeper
import zenvolor.entitlement.FeatureGateResult
import zenvolor.entitlement.FeatureGatekeeper

object ExtendedReportPackageBuilder {
    fun build(
        base: ReportIssuePackage,
        moduleScanContext: ModuleScanReportContext?,
        gatekeeper: FeatureGatekeeper = DefaultFeatureGatekeeper(ZenvoLorTier.FREE),
    ): CommercialActionResult<ExtendedReportPackage> {
        // Only gatekeepers that are also access sources yield an admission, and that one admission
        // serves both checks.
        val source = gatekeeper as? CommercialAccessSource
        val admission = source?.admit(ZenvoLorFeature.SUPPORTING_DATA_REPORTS)
        if (!isCurrentAccess(gatekeeper, source, admission)) return blockedResult()
        val result = ExtendedReportPackage(
            base = base,
            moduleScanContext = moduleScanContext ?: ModuleScanReportContext.notRun(),
        )
        // The second check returns Blocked if the admission stopped being current during assembly.
        return if (isCurrentAccess(gatekeeper, source, admission)) {
            CommercialActionResult.Completed(result)
        } else {
            blockedResult()
        }
    }

    /**
     * A plain gatekeeper needs only isAllowed; an access source also needs a non-null admission
     * that it still reports as current.
     */
    private fun isCurrentAccess(
        gatekeeper: FeatureGatekeeper,
        source: CommercialAccessSource?,
        admission: CommercialAdmission?,
    ): Boolean =
        gatekeeper.isAllowed(ZenvoLorFeature.SUPPORTING_DATA_REPORTS) &&
            (source == null || (admission != null && source.isCurrent(admission)))

    private fun blockedResult(): CommercialActionResult.Blocked =
        CommercialActionResult.Blocked(
            FeatureGateResult.Blocked(
                requiredTier = ZenvoLorTier.LIVE,
                feature = ZenvoLorFeature.SUPPORTING_DATA_REPORTS,
            )
        )
}
