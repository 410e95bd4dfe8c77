package zenvolor

/**
 * Name and address pair; data-class equality compares both fields.
 */
data class PairedBluetoothAdapter(val name: String, val address: String)
