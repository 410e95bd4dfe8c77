package com.welrivex.dashobd.ford

/**
 * Result of scanning one Ford module.
 *
 * [raw] is the raw reply text and [note] is a human-readable explanation.
 */
data class FordModuleReadResult(
    val module: FordModule,
    val status: FordReadStatus,
    val dtcs: List<FordDtc> = emptyList(),
    val negativeResponseCode: Int? = null,
    val raw: String = "",
    val note: String = ""
)
