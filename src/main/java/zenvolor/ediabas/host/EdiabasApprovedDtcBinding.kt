/*
 * Turns one EDIABAS result set into a DTC: the code, and optionally the status and description,
 * are read by field name and trimmed, and a missing or blank code yields no DTC.
 */
package zenvolor.ediabas.host

import zenvolor.diagnostic.layers.BmwEdiabasDtc

internal data class EdiabasApprovedDtcBinding(
    val job: EdiabasApprovedReadOnlyJob,
    val codeResultField: String,
    val statusResultField: String? = null,
    val descriptionResultField: String? = null,
) {
    init {
        require(codeResultField.isNotBlank())
        require(statusResultField.isNullOrBlank() || statusResultField.isNotBlank())
        require(descriptionResultField.isNullOrBlank() || descriptionResultField.isNotBlank())
    }

    fun project(resultSet: EdiabasHostResultSet): BmwEdiabasDtc? {
        // For duplicate field names the last value wins, since associate keeps the last pair per
        // key.
        val values = resultSet.fields.associate { field -> field.name to field.value }
        val code = values[codeResultField]?.trim().orEmpty()
        if (code.isBlank()) return null
        // Blank optional values become null.
        return BmwEdiabasDtc(
            code = code,
            status = statusResultField?.let(values::get)?.trim()?.takeIf(String::isNotBlank),
            description = descriptionResultField
                ?.let(values::get)
                ?.trim()
                ?.takeIf(String::isNotBlank),
        )
    }
}
