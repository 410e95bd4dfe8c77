/*
 * Describes the outcome of one connection probe step: the stage it concerns, whether it succeeded,
 * a message for the user, optional diagnostic details and the action the user is advised to take
 * next. The companion factories set the success flag and the matching defaults, and success
 * results are built as non-retryable. fromLegacyMessage turns a plain error string into a
 * structured failure by matching lowercase substrings in a fixed order. It appends guidance to the
 * original text and keeps the original text as the technical message.
 */
package zenvolor.bt

import java.util.Locale

/**
 * latencyMillis and rawAdapterIdentity are optional extras that both factories pass through
 * unchanged.
 */
data class ProbeResult(
    val stage: ProbeStage,
    val success: Boolean,
    val userMessage: String,
    val technicalMessage: String? = null,
    val rawAdapterIdentity: String? = null,
    val latencyMillis: Long? = null,
    val retryable: Boolean = true,
    val recommendedAction: ProbeRecommendedAction = ProbeRecommendedAction.RETRY
) {
    companion object {
        /**
         * Builds a failed result; by default it is marked retryable, with RETRY as the suggested
         * action.
         */
        fun failure(
            stage: ProbeStage,
            userMessage: String,
            technicalMessage: String? = null,
            retryable: Boolean = true,
            recommendedAction: ProbeRecommendedAction = ProbeRecommendedAction.RETRY,
            rawAdapterIdentity: String? = null,
            latencyMillis: Long? = null
        ): ProbeResult {
            return ProbeResult(
                stage = stage,
                success = false,
                userMessage = userMessage,
                technicalMessage = technicalMessage,
                rawAdapterIdentity = rawAdapterIdentity,
                latencyMillis = latencyMillis,
                retryable = retryable,
                recommendedAction = recommendedAction
            )
        }

        /**
         * Successful results are built with retryable = false and RETRY as recommendedAction, and
         * no technical message is recorded.
         */
        fun success(
            stage: ProbeStage,
            userMessage: String,
            rawAdapterIdentity: String? = null,
            latencyMillis: Long? = null
        ): ProbeResult {
            return ProbeResult(
                stage = stage,
                success = true,
                userMessage = userMessage,
                rawAdapterIdentity = rawAdapterIdentity,
                latencyMillis = latencyMillis,
                retryable = false,
                recommendedAction = ProbeRecommendedAction.RETRY
            )
        }

        fun fromLegacyMessage(message: String): ProbeResult {
            // Lowercasing with Locale.ROOT keeps the matching independent of the device language,
            // for example avoiding Turkish dotless-i changes.
            val lower = message.lowercase(Locale.ROOT)
            // Branches are tested top to bottom and the first match wins, so a message containing
            // both "usb device not found" and "tcp" maps to DISCOVERY. Unmatched text falls back
            // to a retryable SOCKET failure with the message left unchanged.
            return when {
                "usb permission denied" in lower -> failure(
                    stage = ProbeStage.USB_PERMISSION,
                    userMessage = message + "\nGrant USB access on the system prompt, then tap RETRY.",
                    technicalMessage = message,
                    recommendedAction = ProbeRecommendedAction.GRANT_USB
                )
                "unsupported usb serial chipset" in lower -> failure(
                    stage = ProbeStage.USB_DRIVER,
                    userMessage = message + "\nTry a supported USB serial adapter (FTDI, CP210x, CH34x, CDC ACM) or switch to Bluetooth/WiFi.",
                    technicalMessage = message,
                    retryable = false,
                    recommendedAction = ProbeRecommendedAction.CHANGE_ADAPTER
                )
                "usb device not found" in lower -> failure(
                    stage = ProbeStage.DISCOVERY,
                    userMessage = message + "\nReconnect the USB adapter/cable, then tap RETRY.",
                    technicalMessage = message,
                    recommendedAction = ProbeRecommendedAction.RETRY
                )
                "wifi" in lower || "tcp" in lower || "connect failed" in lower -> failure(
                    stage = ProbeStage.SOCKET,
                    userMessage = message + "\nConfirm the phone is connected to the adapter WiFi network and the endpoint is correct.",
                    technicalMessage = message,
                    recommendedAction = ProbeRecommendedAction.CHECK_WIFI
                )
                "proprietary" in lower || "unsupported adapter profile" in lower -> failure(
                    stage = ProbeStage.INIT,
                    userMessage = message + "\nChoose an ELM327/STN-compatible adapter for live polling.",
                    technicalMessage = message,
                    retryable = false,
                    recommendedAction = ProbeRecommendedAction.UNSUPPORTED
                )
                else -> failure(stage = ProbeStage.SOCKET, userMessage = message, technicalMessage = message)
            }
        }
    }
}
