/*
 * Converts OemResultProvenance to and from the wire class by copying its six fields, leaving the
 * actual encoding to the wire class's generated serializer.
 */
package zenvolor.diagnostic

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/** Stores [OemResultProvenance] through its wire form, sanitising it with `storageSafe` in both directions. */
public object OemResultProvenanceSerializer : KSerializer<OemResultProvenance> {
    /**
     * Generated serializer for the wire form; both directions delegate to it.
     */
    private val delegate = OemResultProvenanceWire.serializer()

    /**
     * Sharing the delegate's descriptor means formats see exactly the wire class's field names and
     * types.
     */
    override val descriptor: SerialDescriptor = delegate.descriptor

    override fun serialize(
        encoder: Encoder,
        value: OemResultProvenance,
    ) {
        // The wire object is built from this sanitised copy, so unsanitised fields of value never
        // reach the encoder.
        val safe = value.storageSafe()
        encoder.encodeSerializableValue(
            delegate,
            OemResultProvenanceWire(
                providerId = safe.providerId,
                dataPackageId = safe.dataPackageId,
                transportType = safe.transportType,
                routeId = safe.routeId,
                rawOperationEvidence = safe.rawOperationEvidence,
                verificationLevel = safe.verificationLevel,
            ),
        )
    }

    override fun deserialize(decoder: Decoder): OemResultProvenance {
        val decoded = decoder.decodeSerializableValue(delegate)
        // Sanitising after rebuilding also covers stored data that never went through serialize.
        return OemResultProvenance(
            providerId = decoded.providerId,
            dataPackageId = decoded.dataPackageId,
            transportType = decoded.transportType,
            routeId = decoded.routeId,
            rawOperationEvidence = decoded.rawOperationEvidence,
            verificationLevel = decoded.verificationLevel,
        ).storageSafe()
    }
}
