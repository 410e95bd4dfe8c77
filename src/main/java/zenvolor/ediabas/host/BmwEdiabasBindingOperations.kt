package zenvolor.ediabas.host

/** Stable identifiers for the bundled EDIABAS assets on which ZenvoLor's BMW host depends. */
object BmwEdiabasBindingOperations {
    const val LIVE_DATA = "bmw.ediabas.live-data"
    const val MODULE_DISCOVERY = "bmw.ediabas.module-discovery"
    const val DTC_READ = "bmw.ediabas.dtc-read"

    /**
     * Must list every constant above; a new id left out is absent from this set.
     */
    val all: Set<String> = setOf(LIVE_DATA, MODULE_DISCOVERY, DTC_READ)
}
