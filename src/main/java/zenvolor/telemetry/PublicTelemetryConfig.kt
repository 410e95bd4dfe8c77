/*
 * Builds the public telemetry configuration from constants compiled into the class, and from it
 * the upload runtime. parse accepts only the built-in origin, key id and root, plus a non-blank
 * notice of at most 4096 characters whose SHA-256 equals an approved lowercase hex digest, and
 * then decodes the root key. runtime reads the stored state, closes it when the notice check
 * requires a new disclosure, loads the bundled collector registry and wires store, signer,
 * transport, registry and trust key into a TelemetryClient.
 */
package zenvolor.telemetry

import android.content.Context
import java.io.IOException
import java.net.URISyntaxException

/**
 * The constructor is private, so instances come only from parse, after every check has passed.
 */
class PublicTelemetryConfig private constructor(
    val baseUrl: String,
    val policyKeyId: String,
    val policyRoot: PolicyTrustRoot,
    val notice: String,
    val noticeSha256: String,
) {
    /**
     * Reading the registry asset can throw IOException, which propagates to the caller.
     */
    @Throws(IOException::class, URISyntaxException::class)
    fun runtime(context: Context): DebugTelemetryRuntime {
        val store = TelemetryStateStore(context)
        val existing = store.read()
        // Stored state is rewritten before the client is built, so the client reads the closed
        // state; with no stored state nothing is written.
        if (existing != null && existing.needsPublicDisclosure(noticeSha256)) {
            store.write(existing.closedForNewPublicNotice(noticeSha256))
        }
        val transport = LocalTelemetryTransport.forPublic(this)
        val registryBytes =
            context.assets
                .open("telemetry/collector-registry-v6.json")
                .use { it.readBytes() }
        val parsedRegistry = CollectorRegistry.parse(registryBytes)
        // The trust map holds a single entry, keyed by the built-in policy key id.
        val client =
            TelemetryClient(
                store,
                AndroidInstallationSigner(),
                transport,
                parsedRegistry,
                mapOf(policyKeyId to policyRoot),
                197,
                true,
            )
        return DebugTelemetryRuntime(client, store, transport)
    }

    companion object {
        private const val POLICY_KEY_ID = "d09a65f3-9f21-430b-8d8f-70e44a9b54da"
        private const val POLICY_ROOT = "0lbysJrYP8hgYwqzlRULp9sSUkEsf0-dGOqSvGpUPkY"
        private const val ORIGIN = "https://telemetry-pilot.example"
        private const val APPROVED_PUBLIC_NOTICE_SHA256 =
            "1142a2a0107f69db7858a798194eca85fecaccc17fb350616b992cdfb84465bc"

        /**
         * The approved digest is passed as both arguments, so this reduces to hashing the embedded
         * notice; if the text is changed without updating the digest, the result is null.
         */
        fun fromBuild(): PublicTelemetryConfig? =
            parse(
                true,
                ORIGIN,
                POLICY_KEY_ID,
                POLICY_ROOT,
                "ZenvoLor 0.9 Compatibility & Diagnostics reporting\n\nCompatibility & Diagnostics reporting is optional. If you agree, ZenvoLor sends first-party technical data about the app and Android environment, vehicle configuration, adapter and ECU capabilities, connection and session health, diagnostic trouble codes, scans and service-operation outcomes, synchronized sensor readings with timing and quality, structured app errors, and repair feedback you choose to submit. This evidence supports compatibility and diagnostic improvements, statistics, and future ZenvoLor Live development. One agreement enables these approved normal categories together. ZenvoLor's normal functions remain available if you decline or later turn reporting off, regardless of your account or subscription tier.\n\nReporting uses random, pseudonymous installation, vehicle, adapter and session identifiers. They can connect technical sessions from the same installation, so the data is not fully anonymous. Ordinary telemetry excludes full VIN, Bluetooth MAC address, account or email identity, Android or hardware tracking IDs, GPS coordinates, IP address as a telemetry field, authentication tokens, arbitrary logs, and raw diagnostic traffic. The service may use an IP address transiently to limit abuse; it does not routinely store full IPs with telemetry.\n\nEnhanced Diagnostics is a separate optional choice. If you enable it, approved bounded raw diagnostic transactions may be sent to encrypted, short-lived quarantine. It remains off when you enable normal reporting, and you can turn it off separately.\n\nUploads default to Any Available Network, which may use cellular data. You can select Wi-Fi Only. A local Wi-Fi OBD adapter without validated internet access does not count as internet-capable Wi-Fi for uploads; queued data waits for an eligible path.\n\nYou may withdraw either consent. Local withdrawal immediately stops collection for that scope and deletes its unsent queue. The service denies new uploads after it receives the signed withdrawal. Withdrawal does not erase previously accepted data. You may separately request deletion of this installation's accepted telemetry using its anonymous deletion credential or optional recovery code, without a ZenvoLor account lookup. Sanitized technical evidence is retained while used for the disclosed compatibility, diagnostics and future Live purpose, subject to source deletion; Enhanced raw material expires within 30 days.\n",
                APPROVED_PUBLIC_NOTICE_SHA256,
                APPROVED_PUBLIC_NOTICE_SHA256,
            )

        fun parse(
            enabled: Boolean,
            url: String,
            keyId: String,
            root: String,
            notice: String,
            digest: String,
            approvedDigest: String,
        ): PublicTelemetryConfig? {
            // A disabled config yields null, not an exception.
            if (!enabled) return null
            // Only the exact built-in values pass, so callers cannot point parse at another
            // endpoint or key.
            if (url != ORIGIN || keyId != POLICY_KEY_ID || root != POLICY_ROOT) return null
            if (notice.isBlank() ||
                notice.length > 4096
            ) {
                return null
            }
            // The approved digest must be exactly 64 lowercase hex characters, so uppercase is
            // rejected, and the supplied digest must match it character for character.
            if (!Regex("[0-9a-f]{64}").matches(approvedDigest) || digest != approvedDigest) {
                return null
            }
            // The notice is encoded with Kotlin's default UTF-8, hashed, and the result is
            // compared with the digest as text.
            if (TelemetryWire.sha256(notice.toByteArray()) != digest) return null
            return PublicTelemetryConfig(
                url,
                keyId,
                runCatching { PolicyTrustRoot.fromBase64(root) }.getOrNull() ?: return null,
                notice,
                digest,
            )
        }
    }
}
