package com.welrivex.dashobd.servicefunctions

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A single instruction in a service function.
 *
 * Each subclass is annotated with a descriptive `@SerialName` so the JSON uses
 * readable discriminator values (e.g. `"SEND_UDS"`) instead of the fully-qualified
 * class name.  All code references still use the Kotlin type-safe sealed class.
 */
@Serializable
sealed class ServiceFunctionStep {

    /**
     * The SerialName strings are the type discriminators written to JSON; renaming one stops
     * existing JSON with the old name from decoding.
     */
    @Serializable
    @SerialName("SEND_OBD")
    /** Send a raw OBD command string. */
    data class SendObd(val command: String) : ServiceFunctionStep()

    /**
     * Because expectedPositiveResponse defaults to null, JSON without that field still decodes.
     */
    @Serializable
    @SerialName("SEND_UDS")
    /** Send a raw UDS diagnostic request, optionally with the expected positive response. */
    data class SendUds(
        val request: String,
        val expectedPositiveResponse: String? = null,
    ) : ServiceFunctionStep()

    @Serializable
    @SerialName("WAIT")
    /** Wait for [durationMs] milliseconds. */
    data class Wait(val durationMs: Long) : ServiceFunctionStep()

    @Serializable
    @SerialName("CHECK_LIVE_VALUE")
    /** Check a live PID value against [condition]. */
    data class CheckLiveValue(val pid: String, val condition: String) : ServiceFunctionStep()

    @Serializable
    @SerialName("REQUIRE_USER_ACTION")
    /** Ask the user to perform an action described by [message]. */
    data class RequireUserAction(val message: String) : ServiceFunctionStep()

    /**
     * A missing moduleId decodes as null, which means no module scope.
     */
    @Serializable
    @SerialName("READ_DTCS")
    /** Read DTCs, optionally scoped to a specific module. */
    data class ReadDtcs(val moduleId: String? = null) : ServiceFunctionStep()
}
