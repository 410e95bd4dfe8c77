/*
 * Declares the fields a live read-only job reports, each mapped to a four-hex-digit command, and
 * optionally normalizes their raw values per field.
 */
package zenvolor.ediabas.host

internal data class EdiabasApprovedLiveBinding(
    val job: EdiabasApprovedReadOnlyJob,
    val commandByResultField: Map<String, String>,
    val resultFields: Map<String, EdiabasApprovedResultField> = emptyMap(),
) {
    init {
        require(commandByResultField.isNotEmpty())
        commandByResultField.forEach { (field, command) ->
            require(field.isNotBlank())
            // For example "0a1F" passes, while "0A1" fails.
            require(command.matches(Regex("[0-9A-Fa-f]{4}")))
        }
        // Each normalizer's field must also have a command.
        require(resultFields.keys.all(commandByResultField::containsKey))
    }

    /**
     * Fields without a normalizer pass through unchanged; a value its normalizer cannot read is null.
     */
    fun normalize(field: String, raw: String): String? {
        val approved = resultFields[field] ?: return raw
        return approved.normalize(raw)
    }
}
