package zenvolor.bt

/** A typed diagnostic from one staged connection-and-protocol attempt. */
data class BluetoothLinkFailure(
    val link: BluetoothLink,
    val stage: ProbeStage,
    val detail: String
)
