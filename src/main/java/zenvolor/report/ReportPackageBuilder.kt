/*
 * Assembles one issue report from passed-in app state: build keeps the flagged entries of the
 * capability scan's two signal lists, optionally takes every live value from the signal store, and
 * copies vehicle, adapter, fault and connection details into a new ReportIssuePackage. Id (random
 * UUID), timestamp (wall clock) and connection reason (from the shared ConnectionRepositoryHolder
 * snapshot at call time) are not parameters, so identical calls still yield different packages.
 */
package zenvolor.report

import zenvolor.bt.ConnectionRepositoryHolder
import zenvolor.diagnostic.CapabilityScanResult
import zenvolor.diagnostic.NormalizedSignalValueStore
import zenvolor.profile.AppProfile
import java.util.UUID

/**
 * Builds a [ReportIssuePackage] from the current app state.
 */
class ReportPackageBuilder(
    private val appVersion: String = "0.1.0"
) {
    /**
     * Only issueType and userDescription are required; omitting the rest yields the default
     * profile, empty scan results and store, no DTCs, MIL off and blank adapter strings.
     */
    fun build(
        issueType: IssueType,
        userDescription: String,
        includesDiagnosticPackage: Boolean = true,
        activeProfile: AppProfile = AppProfile.default,
        capabilities: CapabilityScanResult = CapabilityScanResult(),
        signalStore: NormalizedSignalValueStore = NormalizedSignalValueStore(),
        recentDtcs: List<String> = emptyList(),
        milOn: Boolean = false,
        adapterDisplayName: String = "",
        adapterConnectionType: String = "",
        adapterFirmware: String = "",
        recentConnectionErrors: List<String> = emptyList()
    ): ReportIssuePackage {
        // An entry in the supported list whose isSupported is false is dropped here, not moved to
        // the unsupported side.
        val supported = capabilities.supportedSignals
            .filter { it.isSupported }
            .map { it.signal }
        // Mirrors the filter above: only entries with isSupported false survive.
        val unsupported = capabilities.unsupportedSignals
            .filter { !it.isSupported }
            .map { it.signal }
        // With the flag false the package gets an empty map, and the flag itself is recorded too.
        val liveSamples = if (includesDiagnosticPackage) signalStore.allValues() else emptyMap()

        return ReportIssuePackage(
            reportId = UUID.randomUUID().toString(),
            timestampMs = System.currentTimeMillis(),
            appVersion = appVersion,
            issueType = issueType,
            userDescription = userDescription,
            includesDiagnosticPackage = includesDiagnosticPackage,
            vehicleCategory = activeProfile.vehicleProfile.vehicleCategory,
            vehicleDisplayName = activeProfile.vehicleProfile.displayName,
            detectedProtocol = capabilities.protocolFamily,
            isMotorcycleBeta = activeProfile.vehicleProfile.isMotorcycleBeta,
            adapterDisplayName = adapterDisplayName,
            adapterConnectionType = adapterConnectionType,
            adapterFirmware = adapterFirmware,
            supportedSignals = supported,
            unsupportedSignals = unsupported,
            currentSignalValues = liveSamples,
            recentDtcs = recentDtcs,
            milOn = milOn,
            recentConnectionErrors = recentConnectionErrors,
            connectionReason = terminalConnectionReason(
                ConnectionRepositoryHolder.evidenceSnapshot()
            )
        )
    }
}
