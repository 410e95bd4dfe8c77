/*
 * Closed set of singleton failure kinds that ApiResult.Failure carries, so a when expression over
 * them can be exhaustive without an else branch.
 */
package zenvolor.account

sealed interface ApiFailure {
    data object InvalidCredentials : ApiFailure

    data object AccountLinkRequired : ApiFailure

    data object VerificationDenied : ApiFailure

    data object RateLimited : ApiFailure

    data object EmailVerificationRequired : ApiFailure

    data object Unauthorized : ApiFailure

    data object Unavailable : ApiFailure

    data object MalformedResponse : ApiFailure

    data object Unknown : ApiFailure
}
