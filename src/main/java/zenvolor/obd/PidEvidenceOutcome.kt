package zenvolor.obd

import kotlinx.serialization.Serializable

/** Outcome of value evidence for one PID. */
@Serializable
enum class PidEvidenceOutcome { UNKNOWN, POSITIVE, UNSUPPORTED, TIMEOUT }
