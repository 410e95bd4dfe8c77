/*
 * Pairs one data area with its health result and a text explanation.
 */
package zenvolor.ediabas.data

data class EdiabasDataAreaHealth(
    val area: EdiabasDataArea,
    val status: EdiabasDataHealth,
    val detail: String,
)
