/*
 * Admission token bound to the exact object that issued it. belongsTo compares the issuer by
 * reference, so an identical-looking token from another source never matches.
 */
package zenvolor.entitlement

/**
 * Opaque, non-serializable proof of one source's momentary local admission.
 */
class CommercialAdmission private constructor(
    val feature: ZenvoLorFeature,
    val userId: String?,
    val authEpoch: Long,
    private val issuer: Any
) {
    internal fun belongsTo(owner: Any): Boolean = issuer === owner

    companion object {
        fun issue(
            feature: ZenvoLorFeature,
            userId: String?,
            authEpoch: Long,
            issuer: Any
        ): CommercialAdmission = CommercialAdmission(feature, userId, authEpoch, issuer)
    }
}
