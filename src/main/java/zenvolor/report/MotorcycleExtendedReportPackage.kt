/*
 * Pairs an existing report package with motorcycle context built from an optional setup profile;
 * wrap leaves the handling of a null profile to the context builder.
 */
package zenvolor.report

import zenvolor.motorcycle.MotorcycleReportContext
import zenvolor.motorcycle.MotorcycleReportContextBuilder
import zenvolor.motorcycle.MotorcycleSetupProfile

data class MotorcycleExtendedReportPackage(val base: ReportIssuePackage, val motorcycleContext: MotorcycleReportContext) {
companion object {
fun wrap(base: ReportIssuePackage, motorcycleProfile: MotorcycleSetupProfile?): MotorcycleExtendedReportPackage =
MotorcycleExtendedReportPackage(base, MotorcycleReportContextBuilder.build(motorcycleProfile))
}
}
