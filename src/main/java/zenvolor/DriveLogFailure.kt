/*
 * Pairs a status string with a message, both required and non-null.
 */
package zenvolor

data class DriveLogFailure(
    val status: String,
    val message: String
)
