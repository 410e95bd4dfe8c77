/*
 * Pairs a reconnect's recovered flag with a transport generation number.
 */
package zenvolor.bt

data class ReconnectRecoveryOutcome(
    val recovered: Boolean,
    val transportGeneration: Long
)
