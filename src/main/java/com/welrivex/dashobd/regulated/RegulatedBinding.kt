package com.welrivex.dashobd.regulated

/**
 * Binds one regulated work key to the path that serves it, with where the mapping came from.
 */
data class RegulatedBinding(
    val workKey: String,
    override val path: RegulatedDiagnosticPath,
    val provenance: Provenance,
) : VerifiedRegulatedUdsBinding {
    init {
        require(workKey.isNotBlank())
    }

    /**
     * [source] names the public document the mapping follows; values decoded through the binding
     * may be shown only when [redistributionAllowed].
     */
    data class Provenance(val source: String, val redistributionAllowed: Boolean)
}
