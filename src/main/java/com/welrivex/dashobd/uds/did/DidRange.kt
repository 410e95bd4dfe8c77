package com.welrivex.dashobd.uds.did

/** ISO 14229-1 Annex C data-identifier ranges. */
enum class DidRange { STANDARD, OEM_SPECIFIC, SUPPLIER_SPECIFIC, UNKNOWN }
