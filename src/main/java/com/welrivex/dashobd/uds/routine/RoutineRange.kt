package com.welrivex.dashobd.uds.routine

/** Routine Identifier ranges. */
enum class RoutineRange { ISO_RESERVED, OEM_SPECIFIC, SYSTEM_SUPPLIER_SPECIFIC, STANDARDIZED, UNKNOWN }
