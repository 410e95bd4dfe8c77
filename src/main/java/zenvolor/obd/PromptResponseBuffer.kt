package zenvolor.obd

/** Accumulates firmware chunks until the adapter emits the ELM prompt. */
class PromptResponseBuffer(private val maxChars: Int = 8192) {
    private val response = StringBuilder()

    fun append(bytes: ByteArray): String? {
        val text = String(bytes, Charsets.US_ASCII)
        response.append(text)
        // Throws IllegalStateException once the text exceeds maxChars, so a stream with no prompt
        // cannot grow without bound.
        check(response.length <= maxChars) {
            "OBD response exceeded $maxChars characters"
        }
        return if ('>' in text || '>' in response) response.toString() else null
    }
}
