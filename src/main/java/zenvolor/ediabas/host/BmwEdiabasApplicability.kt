package zenvolor.ediabas.host

/**
 * The closed set of outcomes deciding whether ZenvoLor's bundled BMW host can
 * execute an approved operation.
 */
sealed interface BmwEdiabasApplicability {
    /**
     * The only outcome that lets the host execute; the others say why not.
     */
    data object Applicable : BmwEdiabasApplicability
    data class PlatformUnsupported(val platform: String) : BmwEdiabasApplicability
    data object TransportUnavailable : BmwEdiabasApplicability
    data object DiagnosticDataUnavailable : BmwEdiabasApplicability
    data class IdentityIncomplete(val detail: String) : BmwEdiabasApplicability
}
