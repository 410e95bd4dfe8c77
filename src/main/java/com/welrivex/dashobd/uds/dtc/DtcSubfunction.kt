package com.welrivex.dashobd.uds.dtc

/**
 * UDS service 0x19 sub-functions (ISO 14229-1).
 *
 * [shape] tells the parser what to expect in the payload after the
 * subfunction byte; [hasLeadingDtc] tells it whether the response begins
 * with a 3-byte DTC identifier (snapshot / ext-data sub-functions) before
 * the record number; [hasSelectorByte] tells it that a memory-selection or functional-group byte
 * follows the echo before that layout.
 */
enum class DtcSubfunction(
    val id: Int,
    val shape: DtcResponseShape,
    val hasLeadingDtc: Boolean = false,
    val hasSelectorByte: Boolean = false,
) {
    /** reportNumberOfDTCByStatusMask = 0x01. Payload: status-mask, format, count(2). */
    REPORT_NUMBER_OF_DTC_BY_STATUS_MASK(0x01, DtcResponseShape.COUNT),

    /** reportDTCByStatusMask = 0x02. Payload: status-mask, repeating [DTC(3) + status(1)]. */
    REPORT_DTC_BY_STATUS_MASK(0x02, DtcResponseShape.DTC_LIST),

    /** reportDTCSnapshotRecordIdentification = 0x03. Payload: repeating [DTC(3) + record#(1)]. */
    REPORT_DTC_SNAPSHOT_IDENTIFICATION(0x03, DtcResponseShape.RECORD),

    /** reportDTCSnapshotRecordByDTCNumber = 0x04. Payload: DTC(3) + status(1) + snapshot. */
    REPORT_DTC_SNAPSHOT_RECORD_BY_DTC_NUMBER(0x04, DtcResponseShape.RECORD, true),

    /** reportDTCStoredDataRecordByRecordNumber = 0x05. Payload: record#(1) + stored data. */
    REPORT_DTC_STORED_DATA_BY_RECORD_NUMBER(0x05, DtcResponseShape.RECORD),

    /** reportDTCExtDataRecordByDTCNumber = 0x06. Payload: DTC(3) + status(1) + ext data. */
    REPORT_DTC_EXT_DATA_RECORD_BY_DTC_NUMBER(0x06, DtcResponseShape.RECORD, true),

    /** reportNumberOfDTCBySeverityMaskRecord = 0x07. Payload: av-mask, sm-mask, format, count(2). */
    REPORT_NUMBER_OF_DTC_BY_SEVERITY_MASK_RECORD(0x07, DtcResponseShape.COUNT),

    /** reportDTCBySeverityMaskRecord = 0x08. Payload: av-mask, sm-mask, repeating [sev+DTC+status]. */
    REPORT_DTC_BY_SEVERITY_MASK_RECORD(0x08, DtcResponseShape.SEVERITY_LIST),

    /** reportSeverityInformationOfDTC = 0x09. Payload: repeating [sev + DTC + status]. */
    REPORT_SEVERITY_INFORMATION_OF_DTC(0x09, DtcResponseShape.SEVERITY_LIST),

    /** reportSupportedDTC = 0x0A. Payload: status-availability-mask, repeating [DTC(3) + status]. */
    REPORT_SUPPORTED_DTC(0x0A, DtcResponseShape.DTC_LIST),

    /** reportFirstTestFailedDTC = 0x0B. */
    REPORT_FIRST_TEST_FAILED_DTC(0x0B, DtcResponseShape.DTC_LIST),

    /** reportFirstConfirmedDTC = 0x0C. */
    REPORT_FIRST_CONFIRMED_DTC(0x0C, DtcResponseShape.DTC_LIST),

    /** reportMostRecentTestFailedDTC = 0x0D. */
    REPORT_MOST_RECENT_TEST_FAILED_DTC(0x0D, DtcResponseShape.DTC_LIST),

    /** reportMostRecentConfirmedDTC = 0x0E. */
    REPORT_MOST_RECENT_CONFIRMED_DTC(0x0E, DtcResponseShape.DTC_LIST),

    /** reportMirrorMemoryDTCByStatusMask = 0x0F. */
    REPORT_MIRROR_MEMORY_DTC_BY_STATUS_MASK(0x0F, DtcResponseShape.DTC_LIST),

    /** reportMirrorMemoryDTCExtDataRecordByDTCNumber = 0x10. */
    REPORT_MIRROR_MEMORY_DTC_EXT_DATA_RECORD_BY_DTC_NUMBER(0x10, DtcResponseShape.RECORD, true),

    /** reportNumberOfMirrorMemoryDTCByStatusMask = 0x11. */
    REPORT_NUMBER_OF_MIRROR_MEMORY_DTC_BY_STATUS_MASK(0x11, DtcResponseShape.COUNT),

    /** reportNumberOfEmissionsOBDDTCByStatusMask = 0x12. */
    REPORT_NUMBER_OF_EMISSIONS_OBD_DTC_BY_STATUS_MASK(0x12, DtcResponseShape.COUNT),

    /** reportEmissionsOBDDTCByStatusMask = 0x13. */
    REPORT_EMISSIONS_OBD_DTC_BY_STATUS_MASK(0x13, DtcResponseShape.DTC_LIST),

    /** reportDTCFaultDetectionCounter = 0x14. Payload: repeating [DTC(3) + counter(1)]. */
    REPORT_DTC_FAULT_DETECTION_COUNTER(0x14, DtcResponseShape.RECORD),

    /** reportDTCWithPermanentStatus = 0x15. */
    REPORT_DTC_WITH_PERMANENT_STATUS(0x15, DtcResponseShape.DTC_LIST),

    /** reportDTCExtDataRecordByRecordNumber = 0x16. */
    REPORT_DTC_EXT_DATA_RECORD_BY_RECORD_NUMBER(0x16, DtcResponseShape.RECORD),

    /** reportUserDefMemoryDTCByStatusMask = 0x17. Payload: memory selection, status-mask, repeating [DTC(3) + status(1)]. */
    REPORT_USER_DEF_MEMORY_DTC_BY_STATUS_MASK(0x17, DtcResponseShape.DTC_LIST, hasSelectorByte = true),

    /** reportUserDefMemoryDTCSnapshotRecordByDTCNumber = 0x18. Payload: memory selection, DTC(3) + status(1) + snapshot. */
    REPORT_USER_DEF_MEMORY_DTC_SNAPSHOT_RECORD_BY_DTC_NUMBER(0x18, DtcResponseShape.RECORD, true, true),

    /** reportUserDefMemoryDTCExtDataRecordByDTCNumber = 0x19. Payload: memory selection, DTC(3) + status(1) + ext data. */
    REPORT_USER_DEF_MEMORY_DTC_EXT_DATA_RECORD_BY_DTC_NUMBER(0x19, DtcResponseShape.RECORD, true, true),

    /** reportWWHOBDDTCByMaskRecord = 0x42. Payload: functional group, status-mask, severity-mask, format, repeating [sev + DTC + status]. */
    REPORT_WWH_OBD_DTC_BY_MASK_RECORD(0x42, DtcResponseShape.WWH_SEVERITY_LIST, hasSelectorByte = true),

    /** reportWWHOBDDTCWithPermanentStatus = 0x55. Payload: functional group, status-mask, format, repeating [DTC(3) + status(1)]. */
    REPORT_WWH_OBD_DTC_WITH_PERMANENT_STATUS(0x55, DtcResponseShape.WWH_DTC_LIST, hasSelectorByte = true),
    /**
     * The semicolon ends the entry list so the companion object can follow. Ids are not
     * contiguous: they run 0x01 to 0x19, then jump to 0x42 and 0x55, so a lookup cannot index an
     * array by id.
     */
    ;

    /**
     * fromId scans entries linearly and returns the first match, so each id must stay unique; a
     * duplicate id would never be returned. Any unlisted id, for example 0x1A or 0x20, gives null,
     * and callers must treat that as an unknown sub-function rather than a failure. Every listed
     * id is below 0x80, so a raw response byte converted with toInt() without masking matches the
     * same entries as a masked one. A negative value simply yields null. The shape and
     * hasLeadingDtc fields on the returned entry then decide how the rest of the payload is read.
     */
    companion object {
        /** Look up a subfunction by its raw id, or null if unrecognised. */
        fun fromId(id: Int): DtcSubfunction? = entries.firstOrNull { it.id == id }
    }
}
