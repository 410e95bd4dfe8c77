package zenvolor.obd

import com.welrivex.dashobd.connection.TransportFailureKind
import com.welrivex.dashobd.connection.TransportReadFailedException
import com.welrivex.dashobd.uds.UdsWireEvidence
import com.welrivex.dashobd.uds.UdsWireEvidenceFailure

/** Preserves UDS wire evidence across the transport typed-read boundary. */
internal class UdsTransportReadFailedException(
    command: String,
    kind: TransportFailureKind,
    override val wireEvidence: UdsWireEvidence,
) : TransportReadFailedException(command, kind), UdsWireEvidenceFailure
