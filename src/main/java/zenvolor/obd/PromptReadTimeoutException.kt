package zenvolor.obd

import java.io.IOException

/**
 * Timeout de lecture du prompt. Ce type reste une [IOException] tout en
 * exposant la réponse partielle déjà reçue et le temps écoulé.
 */
class PromptReadTimeoutException(val partial: String, val elapsedMs: Long, message: String) : IOException(message)
