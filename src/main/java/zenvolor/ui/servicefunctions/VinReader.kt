package zenvolor.ui.servicefunctions

// Reads the VIN on demand; a blank result counts as no VIN.
internal class VinReader(private val onDemandRead: suspend () -> String?) {
    suspend operator fun invoke(): String? {
        val vin = onDemandRead()
        // Empty or whitespace-only text counts the same as no reply.
        return if (!vin.isNullOrBlank()) vin else null
    }
}
