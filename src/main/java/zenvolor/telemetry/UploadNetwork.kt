package zenvolor.telemetry

/** Which networks uploads may use; [wire] is the value kept in the stored state. */
enum class UploadNetwork(val wire: String) {
    ANY("any"),
    WIFI_ONLY("wifi_only");

    companion object {
        fun parse(wire: String): UploadNetwork? = entries.firstOrNull { it.wire == wire }
    }
}
