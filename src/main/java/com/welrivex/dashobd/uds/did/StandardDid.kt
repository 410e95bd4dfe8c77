/*
 * Holds a fixed catalog of standard identifiers with labels and formats, indexes it by ID for
 * lookup, and classifies any ID into a range by numeric interval alone. Lookup and range are
 * independent: an ID such as 0xF18F, 0xF19A or 0xF19F is STANDARD yet has no catalog entry.
 */
package com.welrivex.dashobd.uds.did

/**
 * Catalog of commonly read ISO 14229-1 standard data identifiers with short labels
 * and formats. Identifiers outside the catalog stay representable as raw values.
 */
data class StandardDid(val id: Int, val label: String, val format: DidFormat) {
    /**
     * Ranges are checked in order with inclusive bounds, e.g. 0xF19F is STANDARD, 0xF1A0
     * OEM_SPECIFIC, 0xF1F0 SUPPLIER_SPECIFIC and 0xF200 or 0x1234 UNKNOWN.
     */
    companion object {
        /**
         * Each id appears once; associateBy keeps the last entry for a repeated id, so a duplicate
         * would silently replace the earlier one in lookups.
         */
        private val CATALOG = listOf(
            StandardDid(0xF180, "Boot Software Identification", DidFormat.ASCII),
            StandardDid(0xF181, "Application Software Identification", DidFormat.ASCII),
            StandardDid(0xF182, "Application Data Identification", DidFormat.ASCII),
            StandardDid(0xF183, "Boot Software Fingerprint", DidFormat.BYTES),
            StandardDid(0xF184, "Application Software Fingerprint", DidFormat.BYTES),
            StandardDid(0xF185, "Application Data Fingerprint", DidFormat.BYTES),
            StandardDid(0xF186, "Active Diagnostic Session", DidFormat.BYTES),
            StandardDid(0xF187, "Vehicle Manufacturer Spare Part Number", DidFormat.ASCII),
            StandardDid(0xF188, "Vehicle Manufacturer ECU Software Number", DidFormat.ASCII),
            StandardDid(0xF189, "Vehicle Manufacturer ECU Software Version", DidFormat.ASCII),
            StandardDid(0xF18A, "System Supplier Identifier", DidFormat.ASCII),
            StandardDid(0xF18B, "ECU Manufacturing Date", DidFormat.BCD),
            StandardDid(0xF18C, "ECU Serial Number", DidFormat.ASCII),
            StandardDid(0xF18D, "Supported Functional Units", DidFormat.BYTES),
            StandardDid(0xF18E, "Vehicle Manufacturer Kit Assembly Part Number", DidFormat.ASCII),
            StandardDid(0xF190, "VIN", DidFormat.ASCII),
            StandardDid(0xF191, "Vehicle Manufacturer ECU Hardware Number", DidFormat.ASCII),
            StandardDid(0xF192, "System Supplier ECU Hardware Number", DidFormat.ASCII),
            StandardDid(0xF193, "System Supplier ECU Hardware Version", DidFormat.ASCII),
            StandardDid(0xF194, "System Supplier ECU Software Number", DidFormat.ASCII),
            StandardDid(0xF195, "System Supplier ECU Software Version", DidFormat.ASCII),
            StandardDid(0xF196, "Exhaust Regulation Or Type Approval Number", DidFormat.ASCII),
            StandardDid(0xF197, "System Name Or Engine Type", DidFormat.ASCII),
            StandardDid(0xF198, "Repair Shop Code Or Tester Serial Number", DidFormat.ASCII),
            StandardDid(0xF199, "Programming Date", DidFormat.BCD),
            StandardDid(0xF19D, "ECU Installation Date", DidFormat.BCD),
            StandardDid(0xF19E, "ODX File Identifier", DidFormat.ASCII),
        )

        /**
         * Built from CATALOG during companion initialization, which runs in declaration order, so
         * CATALOG must stay declared above this property.
         */
        private val BY_ID: Map<Int, StandardDid> = CATALOG.associateBy { it.id }

        /**
         * Returns null for any ID outside the catalog, e.g. 0xF19A; DidValue.of then keeps only
         * raw bytes and range.
         */
        fun byId(id: Int): StandardDid? = BY_ID[id]

        /** Range an identifier falls into, by ID alone. */
        fun rangeOf(id: Int): DidRange = when (id) {
            in 0xF180..0xF19F -> DidRange.STANDARD
            in 0xF1A0..0xF1EF -> DidRange.OEM_SPECIFIC
            in 0xF1F0..0xF1FF -> DidRange.SUPPLIER_SPECIFIC
            else -> DidRange.UNKNOWN
        }
    }
}
