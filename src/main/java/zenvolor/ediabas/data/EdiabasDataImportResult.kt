/*
 * Import outcome, holding an install flag, the validation and a manifest that may be absent.
 */
package zenvolor.ediabas.data

data class EdiabasDataImportResult(
    val installed: Boolean,
    val validation: EdiabasDataValidation,
    val manifest: EdiabasDataManifest? = null,
)
