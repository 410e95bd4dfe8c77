/*
 * Models a tile's DTC read as a closed set of two cases, both tied to an admission key and a
 * provider, so a `when` over it must handle each case.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticProviderId
import com.welrivex.dashobd.layers.PhysicalDispatchAdmissionKey
import com.welrivex.dashobd.layers.RawModuleDtcEvidence

/**
 * Per-tile DTC evidence: either the DTCs that were read or the failure that prevented the read.
 */
internal sealed interface TileDtcEvidence {
    val key: PhysicalDispatchAdmissionKey
    val providerId: DiagnosticProviderId

    /**
     * The constructor is internal, so only code in this module can build it. The dtcs list may be
     * empty.
     */
    data class Positive internal constructor(
        override val key: PhysicalDispatchAdmissionKey,
        override val providerId: DiagnosticProviderId,
        val dtcs: List<RawModuleDtcEvidence>
    ) : TileDtcEvidence

    /**
     * Because detail is nullable, a failure can carry only its kind.
     */
    data class Failed internal constructor(
        override val key: PhysicalDispatchAdmissionKey,
        override val providerId: DiagnosticProviderId,
        val kind: ModuleTileReadFailureKind,
        val detail: String?
    ) : TileDtcEvidence
}
