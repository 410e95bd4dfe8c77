/*
 * Records a trouble code moving from one category to another.
 */
package zenvolor.obd

data class SaeDtcTransition(
    val code: String,
    val from: SaeDtcCategory,
    val to: SaeDtcCategory,
)
