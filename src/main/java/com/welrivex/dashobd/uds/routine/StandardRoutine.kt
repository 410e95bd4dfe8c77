package com.welrivex.dashobd.uds.routine

/**
 * Standard ISO-14229-1 routine IDs (RID values). Only 0xFF00-0xFF02 are
 * catalogued; other standardized RIDs resolve to no entry in [byId].
 */
data class StandardRoutine(val id: Int, val label: String) {
    companion object {
        /**
         * Every entry here also needs an id in 0xFF00..0xFFFF, so that rangeOf reports
         * STANDARDIZED for it.
         */
        private val CATALOG = listOf(
            StandardRoutine(0xFF00, "Erase Memory"),
            StandardRoutine(0xFF01, "Check Programming Dependencies"),
            StandardRoutine(0xFF02, "Erase Mirror Memory DTCs"),
        )

        /**
         * Built once from CATALOG. associateBy keeps the last entry for a repeated id, so a
         * duplicate RID in CATALOG would silently replace the earlier label.
         */
        private val BY_ID: Map<Int, StandardRoutine> =
            CATALOG.associateBy { it.id }

        /**
         * Optional lookup of a known global routine by its 16-bit RID;
         * returns `null` when the RID is not catalogued.
         */
        fun byId(id: Int): StandardRoutine? = BY_ID[id]

        /**
         * Map a routine ID (0..0xFFFF) to its ISO-14229-1 [RoutineRange]
         * bucket. Boundaries: 0..0xFF ISO reserved, 0x200..0xEFFF OEM,
         * 0xF000..0xFEFF supplier, 0xFF00..0xFFFF standardized global;
         * anything else (including 0x100..0x1FF) is unknown.
         */
        fun rangeOf(id: Int): RoutineRange = when (id) {
            in 0x0000..0x00FF -> RoutineRange.ISO_RESERVED
            in 0x0200..0xEFFF -> RoutineRange.OEM_SPECIFIC
            in 0xF000..0xFEFF -> RoutineRange.SYSTEM_SUPPLIER_SPECIFIC
            in 0xFF00..0xFFFF -> RoutineRange.STANDARDIZED
            else -> RoutineRange.UNKNOWN
        }
    }
}
