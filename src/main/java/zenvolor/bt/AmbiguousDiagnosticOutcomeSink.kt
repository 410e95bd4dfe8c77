package zenvolor.bt

/**
 * Adapter-owned hook used by a diagnostic command when the link becomes
 * unusable after a mutating request may have reached the car.
 */
internal interface AmbiguousDiagnosticOutcomeSink {
    /**
     * Nothing is returned, so the caller cannot learn whether the earlier write took effect.
     */
    fun invalidateAfterAmbiguousWrite()
}
