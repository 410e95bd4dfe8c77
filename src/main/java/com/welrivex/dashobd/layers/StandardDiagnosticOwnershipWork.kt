package com.welrivex.dashobd.layers

/**
 * Every DTC-read item built here shares the same operation and request identity, so items differ
 * only by module address.
 */
internal object StandardDiagnosticOwnershipWork {
    /**
     * Provider operation identity for the UDS 0x19 ReadDTCInformation service,
     * keyed by a provider-defined [DiagnosticProviderOperationId].
     */
    val UDS_READ_DTC_INFORMATION: DiagnosticProviderOperationId =
        DiagnosticProviderOperationId("uds.19.read-dtc-information")

    /** ReadDTCInformation sub-function 0x02 (report DTC by status mask) with status mask 0xFF. */
    val UDS_READ_DTC_BY_STATUS_MASK_ALL: DiagnosticRequestIdentity =
        DiagnosticRequestIdentity("1902FF")

    /** One DTC-read unit of ownership work scoped to the module at [address]. */
    fun udsReadDtcByStatusMaskAll(address: CanAddressPair): OwnershipWorkItem =
        OwnershipWorkItem(
            capability = DiagnosticProviderCapability.DTC_READ,
            address = address,
            operationId = UDS_READ_DTC_INFORMATION,
            requestIdentity = UDS_READ_DTC_BY_STATUS_MASK_ALL,
        )
}
