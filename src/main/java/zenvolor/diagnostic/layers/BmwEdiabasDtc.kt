/*
 * Holds one BMW EDIABAS fault: a non-blank code, with optional status and description.
 */
package zenvolor.diagnostic.layers

data class BmwEdiabasDtc(
    val code: String,
    val status: String? = null,
    val description: String? = null
) {
    init {
        require(code.isNotBlank())
    }
}
