/*
 * Every endpoint method goes through the private call helper. It sends the request, parses the
 * body into a JSON object, maps a status outside the accepted set through failureFor, and
 * otherwise runs a per-endpoint reader; any exception the reader throws becomes MalformedResponse.
 * The extension readers below make a missing required string throw so that mapping applies, while
 * booleans default to false. valueOrThrow unwraps a result for callers that need success.
 */
package zenvolor.account

import io.ktor.client.HttpClient
import io.ktor.client.engine.android.Android
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put

/**
 * The app's HTTP client for the ZenvoLor sign-in service: headless email/session endpoints under
 * /_allauth/app/v1 (session token in X-Session-Token), Google exchange and entitlements under
 * /api/v1. Statuses map to [ApiFailure]; a body that does not parse is MalformedResponse and a
 * transport failure is Unavailable.
 */
internal class ZenvoLorApiClient(
    private val configuration: AccountConfiguration,
    private val client: HttpClient = HttpClient(Android) { expectSuccess = false; followRedirects = false },
) : ZenvoLorApi {
    // Accepting 401 means a sign-up awaiting email confirmation comes back as a successful
    // AuthResponse, unauthenticated and with verificationRequired set, instead of an
    // EmailVerificationRequired failure.
    override suspend fun signup(email: String, password: String): ApiResult<AuthResponse> =
        call(HttpMethod.Post, "/_allauth/app/v1/auth/signup", body = credentials(email, password), accept = setOf(200, 401)) { it.toAuthResponse() }

    // Only 200 is accepted, so a 401 with a pending verify_email flow fails as
    // EmailVerificationRequired and a 400 carrying email_password_mismatch fails as
    // InvalidCredentials.
    override suspend fun loginWithEmail(email: String, password: String): ApiResult<AuthResponse> =
        call(HttpMethod.Post, "/_allauth/app/v1/auth/login", body = credentials(email, password)) { it.toAuthResponse() }

    // All three fields are required, so a challenge missing any of them yields MalformedResponse.
    override suspend fun issueGoogleChallenge(): ApiResult<GoogleChallenge> =
        call(HttpMethod.Post, "/api/v1/auth/google/challenge", body = buildJsonObject { }) {
            GoogleChallenge(it.string("challengeId"), it.string("nonce"), it.string("expiresAt"))
        }

    override suspend fun completeGoogleExchange(challengeId: String, idToken: String): ApiResult<GoogleExchange> =
        call(HttpMethod.Post, "/api/v1/auth/google/exchange", body = buildJsonObject { put("challengeId", challengeId); put("idToken", idToken) }) {
            GoogleExchange(it.string("sessionToken"), it.string("userId"))
        }

    // A 401 answer is the service saying the token no longer has a session.
    override suspend fun getSession(token: String): ApiResult<AuthResponse> =
        call(HttpMethod.Get, "/_allauth/app/v1/auth/session", token = token, accept = setOf(200, 401)) { it.toAuthResponse() }

    // The service answers a completed logout with 401 (no session left).
    override suspend fun logout(token: String): ApiResult<Unit> =
        call(HttpMethod.Delete, "/_allauth/app/v1/auth/session", token = token, accept = setOf(200, 401)) { }

    // A 401 here is a failure (Unauthorized), unlike getSession, which accepts it.
    override suspend fun getEntitlements(token: String): ApiResult<AccountEntitlements> =
        call(HttpMethod.Get, "/api/v1/entitlements", token = token) { it.toAccountEntitlements() }

    // The reader ignores the body, so any 200 succeeds, even with an empty or non-JSON body.
    override suspend fun requestPasswordReset(email: String): ApiResult<Unit> =
        call(HttpMethod.Post, "/_allauth/app/v1/auth/password/request", body = buildJsonObject { put("email", email) }) { }

    override suspend fun getEmailAddresses(token: String): ApiResult<List<RemoteEmail>> =
        call(HttpMethod.Get, "/_allauth/app/v1/account/email", token = token) { root ->
            (root.dataArray("data") ?: throw IllegalArgumentException("missing response field")).map {
                val email = it as JsonObject
                RemoteEmail(email.string("email"), email.boolean("verified"), email.boolean("primary"))
            }
        }

    private fun credentials(email: String, password: String) = buildJsonObject {
        put("email", email)
        put("password", password)
    }

    // The session token goes in a header only when given, and the JSON content type is set only
    // when a body is sent.
    private suspend fun <T> call(
        method: HttpMethod,
        path: String,
        body: JsonObject? = null,
        token: String? = null,
        accept: Set<Int> = setOf(200),
        read: (JsonObject) -> T,
    ): ApiResult<T> {
        // A transport error returns Unavailable with no status attached.
        val (status, text) = try {
            val response = client.request(configuration.endpoint(path)) {
                this.method = method
                token?.let { header("X-Session-Token", it) }
                body?.let { contentType(ContentType.Application.Json); setBody(it.toString()) }
            }
            response.status.value to response.bodyAsText()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (failure: Exception) {
            return ApiResult.Failure(ApiFailure.Unavailable)
        }
        // An unparsable or non-object body becomes null rather than an error, so failureFor can
        // still classify by status alone.
        val root = runCatching { Json.parseToJsonElement(text) as? JsonObject }.getOrNull()
        if (status !in accept) return ApiResult.Failure(failureFor(status, root), status)
        return try {
            // A null root becomes an empty object, so readers that ignore the body still succeed,
            // while readers that need fields throw and return MalformedResponse.
            ApiResult.Success(read(root ?: JsonObject(emptyMap())), status)
        } catch (malformed: Exception) {
            ApiResult.Failure(ApiFailure.MalformedResponse, status)
        }
    }

    // Order decides the result: a 401 with a verify_email flow is EmailVerificationRequired before
    // the plain 401 rule, a 400 whose error is account_link_required becomes AccountLinkRequired
    // ahead of the 400 rule, a 500 carrying email_password_mismatch becomes InvalidCredentials,
    // and a 404 falls through to Unknown.
    private fun failureFor(status: Int, root: JsonObject?): ApiFailure = when {
        status == 401 && root?.objectValue("data")?.hasFlow("verify_email") == true -> ApiFailure.EmailVerificationRequired
        status == 401 -> ApiFailure.Unauthorized
        status == 409 || root?.hasError("account_link_required") == true -> ApiFailure.AccountLinkRequired
        root?.hasError("email_password_mismatch") == true -> ApiFailure.InvalidCredentials
        status == 403 -> ApiFailure.VerificationDenied
        status == 429 -> ApiFailure.RateLimited
        status >= 500 -> ApiFailure.Unavailable
        status == 400 -> ApiFailure.InvalidCredentials
        else -> ApiFailure.Unknown
    }
}

// data.user is the account; meta carries the session token and authentication flag; a pending
// verify_email flow means the address must be confirmed first.
private fun JsonObject.toAuthResponse(): AuthResponse {
    // Missing data or meta yields a null token or account and false flags, not an error; a present
    // user object missing a required field still throws.
    val data = objectValue("data")
    val meta = objectValue("meta")
    return AuthResponse(
        sessionToken = meta?.stringOrNull("session_token"),
        account = data?.objectValue("user")?.toRemoteAccount(),
        isAuthenticated = meta?.boolean("is_authenticated") ?: false,
        verificationRequired = data?.hasFlow("verify_email") ?: false,
    )
}

/**
 * The failure reason and status are dropped; only the fact of failure surfaces as the exception.
 */
internal fun <T> ApiResult<T>.valueOrThrow(): T = when (this) {
    is ApiResult.Success -> value
    is ApiResult.Failure -> throw IllegalStateException("expected successful API response")
}

private fun JsonObject.toRemoteAccount() = RemoteAccount(
    id = string("id"),
    email = string("email"),
    display = string("display"),
    hasUsablePassword = boolean("has_usable_password"),
)

/**
 * Both lookups return null when the field is absent or has another JSON type.
 */
private fun JsonObject.objectValue(name: String): JsonObject? =
    this[name] as? JsonObject

private fun JsonObject.dataArray(name: String): JsonArray? =
    this[name] as? JsonArray

/**
 * The exception is caught in call and reported as MalformedResponse.
 */
private fun JsonObject.string(name: String): String =
    stringOrNull(name) ?: throw IllegalArgumentException("missing response field")

/**
 * JSON null gives null; a number or boolean gives its text.
 */
private fun JsonObject.stringOrNull(name: String): String? =
    (this[name] as? JsonPrimitive)?.contentOrNull

/**
 * Only the exact text true or false parses, from a JSON boolean or string; anything else, or an
 * absent field, counts as false.
 */
private fun JsonObject.boolean(name: String): Boolean =
    (this[name] as? JsonPrimitive)?.contentOrNull?.toBooleanStrictOrNull() ?: false

/**
 * Matches either a top-level error string or any entry of the errors array whose code equals the
 * given code.
 */
private fun JsonObject.hasError(code: String): Boolean =
    (this["error"] as? JsonPrimitive)?.contentOrNull == code ||
        (this["errors"] as? JsonArray)?.any { error ->
            (error as? JsonObject)?.stringOrNull("code") == code
        } == true

/**
 * True when any object in the flows array has the given id; a missing or non-array flows field
 * gives false.
 */
private fun JsonObject.hasFlow(id: String): Boolean =
    (this["flows"] as? JsonArray)?.any { flow ->
        (flow as? JsonObject)?.stringOrNull("id") == id
    } == true
