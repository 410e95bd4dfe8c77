/*
 * Holds six strings that name one OEM signal; data-class equality compares all six.
 */
package zenvolor.obd

data class OemSignalIdentity(
    val provider: String,
    val ecu: String,
    val groupOrProgram: String,
    val job: String,
    val arguments: String,
    val result: String
)
