package com.welrivex.dashobd.layers.external

/**
 * Major/minor version negotiation.
 *
 * MAJOR-gated: a peer whose major differs from [ExternalProtocolLimits.SUPPORTED_MAJOR_VERSION] is
 * [ExternalVersionNegotiation.IncompatibleMajor]. Within a compatible major, MINOR is resolved to
 * the lower of the two minors.
 */
public object ExternalProtocolVersioning {
    /** The version this core speaks. */
    public val CURRENT: ExternalProtocolVersion = ExternalProtocolVersion(
        major = ExternalProtocolLimits.SUPPORTED_MAJOR_VERSION,
        minor = 0,
    )

    /** Negotiate [peer] against [CURRENT]. */
    public fun negotiate(peer: ExternalProtocolVersion): ExternalVersionNegotiation =
        if (peer.major != ExternalProtocolLimits.SUPPORTED_MAJOR_VERSION) {
            // Any major other than the supported one, higher or lower, ends negotiation here
            // without reading the peer's minor. Because CURRENT.minor is 0, a compatible peer
            // always negotiates minor 0; for example, peer 1.7 gives 0.
            ExternalVersionNegotiation.IncompatibleMajor(
                peerMajor = peer.major,
                supportedMajor = ExternalProtocolLimits.SUPPORTED_MAJOR_VERSION,
            )
        } else {
            // Lower common minor is the negotiated minor (reconcile to the older minor).
            ExternalVersionNegotiation.Compatible(effectiveMinor = minOf(peer.minor, CURRENT.minor))
        }
}
