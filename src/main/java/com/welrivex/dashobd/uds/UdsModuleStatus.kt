/*
 * Classifies a module query's outcome as success or one failure kind.
 */
package com.welrivex.dashobd.uds

enum class UdsModuleStatus {
    OK,
    NO_FAULTS,
    NO_RESPONSE,
    ADAPTER_REJECTED,
    ECU_NEGATIVE,
    ELM_OUTCOME,
    TIMEOUT,
    TRANSPORT_FAILURE,
    MALFORMED,
    ERROR,
}
