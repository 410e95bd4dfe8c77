/*
 * Serializes RawOperationEvidence by copying it to and from a private wire data class whose
 * generated serializer does the actual encoding. Both directions pass the value through
 * storageSafe, so the encoded form and the decoded object are each the storageSafe version, not
 * the value as given. The wire class mirrors the four evidence fields one to one.
 */
package zenvolor.diagnostic

import com.welrivex.dashobd.layers.DiagnosticProviderCapability
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

object RawOperationEvidenceSerializer : KSerializer<RawOperationEvidence> {
    private val delegate: KSerializer<RawOperationEvidenceWire> = RawOperationEvidenceWire.serializer()

    /**
     * Reusing the wire descriptor gives this serializer exactly the wire class's field names and
     * order.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(encoder: Encoder, value: RawOperationEvidence) {
        // storageSafe is applied before copying, so the encoder never receives the fields in their
        // original form.
        val safe = value.storageSafe()
        encoder.encodeSerializableValue(
            delegate,
            RawOperationEvidenceWire(
                operationId = safe.operationId,
                operationType = safe.operationType,
                outcome = safe.outcome,
                responderAttribution = safe.responderAttribution,
            ),
        )
    }

    override fun deserialize(decoder: Decoder): RawOperationEvidence {
        val wire = decoder.decodeSerializableValue(delegate)
        // storageSafe is applied again after decoding, so input written elsewhere gets the same
        // treatment as values written by serialize.
        return RawOperationEvidence(
            operationId = wire.operationId,
            operationType = wire.operationType,
            outcome = wire.outcome,
            responderAttribution = wire.responderAttribution,
        ).storageSafe()
    }
}

/**
 * The fields must stay in step with RawOperationEvidence, because both mappings above copy them by
 * name.
 */
@Serializable
private data class RawOperationEvidenceWire(
    val operationId: String,
    val operationType: DiagnosticProviderCapability,
    val outcome: String,
    val responderAttribution: LayeredResponderAttribution? = null,
)
