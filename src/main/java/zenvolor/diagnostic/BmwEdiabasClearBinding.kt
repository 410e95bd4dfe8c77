/*
 * Names the ECU and the clear and reread jobs for one module.
 */
package zenvolor.diagnostic

data class BmwEdiabasClearBinding(
    val moduleId: String,
    val ecu: String,
    val clearJob: String,
    val rereadJob: String,
)
