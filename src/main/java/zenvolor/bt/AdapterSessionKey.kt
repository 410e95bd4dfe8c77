/*
 * Identifies one adapter session by a transport id and a raw identifier, both non-blank. From
 * these it derives a versioned persistence string and a coarse transport type.
 */
package zenvolor.bt

import com.welrivex.dashobd.connection.TransportType

data class AdapterSessionKey(
    val transportId: String,
    val rawIdentifier: String
) {
    init {
        require(transportId.isNotBlank()) { "transportId must not be blank" }
        require(rawIdentifier.isNotBlank()) { "rawIdentifier must not be blank" }
    }

    /**
     * Escaping '%' and ':' keeps the three colon-separated fields unambiguous. For example,
     * transportId "a:b" becomes "a%3Ab", giving "v1:a%3Ab:<id>".
     */
    val persistenceKey: String
        get() = "v1:${encode(transportId)}:${encode(rawIdentifier)}"

    /**
     * Checks run in order, so the first matching substring wins; an id matching none maps to
     * BLUETOOTH_CLASSIC.
     */
    val transportType: TransportType
        get() = when {
            transportId.contains("ble", ignoreCase = true) -> TransportType.BLUETOOTH_BLE
            transportId.contains("wifi", ignoreCase = true) -> TransportType.WIFI
            transportId.contains("usb", ignoreCase = true) ||
                transportId.contains("dcan", ignoreCase = true) -> TransportType.USB
            else -> TransportType.BLUETOOTH_CLASSIC
        }

    companion object {
        /**
         * Trimming happens before the init checks, so whitespace-only input still fails require.
         */
        fun of(
            transportId: String,
            rawIdentifier: String
        ): AdapterSessionKey = AdapterSessionKey(
            transportId = transportId.trim(),
            rawIdentifier = rawIdentifier.trim()
        )

        internal fun ephemeral(epoch: Long): AdapterSessionKey = AdapterSessionKey(
            transportId = "unspecified",
            rawIdentifier = "session-$epoch"
        )

        private fun encode(value: String): String = buildString(value.length) {
            value.forEach { char ->
                when (char) {
                    '%' -> append("%25")
                    ':' -> append("%3A")
                    else -> append(char)
                }
            }
        }
    }
}
