package zenvolor.ui.settings

/**
 * Vehicle identity fields: year, make, model, trim and engine.
 * Every field defaults to an empty string.
 */
data class QuickSetupVehicleIdentity(
    val year: String = "",
    val make: String = "",
    val model: String = "",
    val trim: String = "",
    val engine: String = "",
) {
    /** True when at least one field holds non-blank text. */
    val isSet: Boolean
        get() = year.isNotBlank() ||
            make.isNotBlank() ||
            model.isNotBlank() ||
            trim.isNotBlank() ||
            engine.isNotBlank()
}
