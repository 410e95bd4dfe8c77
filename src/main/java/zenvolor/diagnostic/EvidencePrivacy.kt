/*
 * Sanitizes evidence text by passing it through a fixed chain of regex replacements, each swapping
 * a match for a bracketed tag and a token of the matched text. The key is generated once per
 * process, so one identifier keeps the same token for a whole run but gets a different one after a
 * restart.
 */
package zenvolor.diagnostic

import java.security.SecureRandom
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.text.Regex

/**
 * Replaces identifiers in evidence text (MAC addresses, VINs, IP endpoints, USB and file paths)
 * with tokens derived from their HMAC-SHA256 under a random key, stable while the app runs.
 */
public object EvidencePrivacy {
    /**
     * 32 random bytes, never stored, so tokens from a past run cannot be re-derived.
     */
    private val tokenKey = SecretKeySpec(ByteArray(32).also(SecureRandom()::nextBytes), "HmacSHA256")
    private val ControlCharacters = Regex("[\\u0000-\\u001f\\u007f-\\u009f]")
    private val MacAddress = Regex(
        "(?i)(?<![0-9a-f])(?:[0-9a-f]{2}[:-]){5}[0-9a-f]{2}(?![0-9a-f])",
    )
    private val Vin = Regex(
        "(?i)(?<![a-z0-9])(?:[a-hj-npr-z0-9][ -]?){16}[a-hj-npr-z0-9](?![a-z0-9])",
    )
    private val BracketedIpv6Endpoint = Regex(
        "(?i)\\[[0-9a-f:]+(?:%[a-z0-9_.-]+)?](?::[0-9]{1,5})?",
    )
    private val Ipv4Endpoint = Regex(
        "(?<![0-9])(?:[0-9]{1,3}\\.){3}[0-9]{1,3}(?::[0-9]{1,5})?(?![0-9])",
    )
    private val BareIpv6 = Regex(
        "(?i)(?<![0-9a-f:])(?=[0-9a-f:]*(?:[a-f]|::)|(?:[0-9a-f]{0,4}:){7})" +
            "(?:[0-9a-f]{0,4}:){2,7}[0-9a-f]{0,4}(?![0-9a-f:])",
    )
    private val UsbPath = Regex(
        "(?i)(?:usb(?:file)?://[^\\s]+|\\\\[?.]\\\\USB[^\\s]+|" +
            "/dev/(?:bus/usb|ttyUSB|ttyACM)[^\\s]*)",
    )
    private val WindowsPathWithSpaces = Regex(
        "(?i)(?<![a-z0-9])(?:[a-z]:\\\\|\\\\\\\\)(?:[^\\\\\\r\\n]+\\\\)+" +
            "[^\\\\\\r\\n]+?\\.[a-z0-9]{1,8}",
    )
    private val UnixPathWithSpaces = Regex(
        "(?<![a-zA-Z0-9])/(?:[^/\\r\\n]+/)+[^/\\r\\n]+?\\.[a-zA-Z0-9]{1,8}",
    )
    private val WindowsPath = Regex(
        "(?i)(?<![a-z0-9])(?:[a-z]:\\\\|\\\\\\\\)[^\\s<>|\"*?]+",
    )
    private val UnixPath = Regex(
        "(?<![a-zA-Z0-9])/(?:[^/\\s]+/)+[^/\\s]+",
    )

    /**
     * Order matters: MACs are tagged before BareIpv6, which would also match colon-separated hex
     * pairs; bracketed IPv6 comes before bare IPv6, and the with-spaces path patterns come before
     * the space-free ones, which would cut a path at its first space.
     */
    fun sanitize(value: String): String {
        // CR, LF and other control characters become spaces first, so the output stays on one
        // line.
        var out = value.replace(ControlCharacters, " ")
        out = out.replace(MacAddress) { "[MAC:${token(it.value.uppercase())}]" }
        out = out.replace(Vin) {
            // Separators and case are dropped before hashing, so spaced, dashed and plain forms of
            // one VIN share a token.
            val compact = it.value.filter(Char::isLetterOrDigit).uppercase()
            "[VIN:${token(compact)}]"
        }
        out = out.replace(BracketedIpv6Endpoint) {
            "[IP:${token(it.value.lowercase())}]"
        }
        out = out.replace(Ipv4Endpoint) { "[IP:${token(it.value)}]" }
        // Case is folded before hashing, as for MACs, so one address written in different case
        // yields one token.
        out = out.replace(BareIpv6) { "[IP:${token(it.value.lowercase())}]" }
        out = out.replace(UsbPath) { "[USB:${token(it.value)}]" }
        out = out.replace(WindowsPathWithSpaces) { "[PATH:${token(it.value)}]" }
        out = out.replace(UnixPathWithSpaces) { "[PATH:${token(it.value)}]" }
        out = out.replace(WindowsPath) { "[PATH:${token(it.value)}]" }
        out = out.replace(UnixPath) { "[PATH:${token(it.value)}]" }
        return out
    }

    /**
     * Keeps 12 hex digits (48 bits). The key keeps a short identifier such as a MAC or IPv4 address
     * from being found again by hashing every candidate.
     */
    private fun token(raw: String): String = Mac.getInstance("HmacSHA256").apply { init(tokenKey) }
        .doFinal(raw.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }.take(12)
}
