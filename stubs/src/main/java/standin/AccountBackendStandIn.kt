// Stand-in for the ZenvoLor sign-in service (AccountConfiguration's backend): email sign-up and
// sign-in, sessions, e-mail list, password-reset request and entitlements, on 127.0.0.1 only.
// Every account is unpaid (FREE); only a test's own grant() call gives an account PLUS or LIVE.
// Google ID tokens can't be verified here, so the Google exchange is always refused (403).
package standin

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AccountBackendStandIn : AutoCloseable {
    private class User(val id: String, val email: String, val password: String) {
        @Volatile var plus = false
        @Volatile var live = false
    }

    private val users = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, User>()

    private val server = embeddedServer(CIO, host = "127.0.0.1", port = 0) {
        routing {
            post("/_allauth/app/v1/auth/signup") {
                val body = call.json()
                val email = body.text("email")
                // Emails are matched exactly, case included; allauth treats addresses without
                // regard to case, so differently cased addresses make separate accounts here.
                if (users.containsKey(email)) return@post call.reply(400, error("email_taken"))
                // Any password and email text is accepted. A missing field or a non-object body
                // throws, and Ktor answers 500, whereas allauth validates the input and answers
                // 400.
                val user = User(UUID.randomUUID().toString(), email, body.text("password"))
                users[email] = user
                call.reply(200, authenticated(user))
            }
            post("/_allauth/app/v1/auth/login") {
                val body = call.json()
                val user = users[body.text("email")]?.takeIf { it.password == body.text("password") }
                    ?: return@post call.reply(400, error("email_password_mismatch"))
                call.reply(200, authenticated(user))
            }
            get("/_allauth/app/v1/auth/session") {
                val user = call.sessionUser() ?: return@get call.reply(401, signedOut())
                call.reply(200, authenticated(user, token = null))
            }
            delete("/_allauth/app/v1/auth/session") {
                call.request.headers["X-Session-Token"]?.let { sessions.remove(it) }
                call.reply(401, signedOut())
            }
            get("/_allauth/app/v1/account/email") {
                val user = call.sessionUser() ?: return@get call.reply(401, signedOut())
                call.reply(200, buildJsonObject {
                    put("status", 200)
                    putJsonArray("data") {
                        // Every address is reported as verified and primary; allauth reports each
                        // address's real state.
                        add(buildJsonObject { put("email", user.email); put("verified", true); put("primary", true) })
                    }
                })
            }
            // The body is not read and no reset mail goes out; allauth requires an email field and
            // mails a reset link to a known address.
            post("/_allauth/app/v1/auth/password/request") { call.reply(200, buildJsonObject { put("status", 200) }) }
            post("/api/v1/auth/google/challenge") {
                call.reply(200, buildJsonObject {
                    put("challengeId", UUID.randomUUID().toString())
                    put("nonce", UUID.randomUUID().toString())
                    put("expiresAt", Instant.now().plusSeconds(300).toString())
                })
            }
            post("/api/v1/auth/google/exchange") { call.reply(403, error("google_unavailable")) }
            get("/api/v1/entitlements") {
                val user = call.sessionUser() ?: return@get call.reply(401, signedOut())
                call.reply(200, buildJsonObject {
                    put("userId", user.id)
                    putJsonObject("entitlements") {
                        put("plus", user.plus)
                        put("live", user.live)
                        put("products", buildJsonArray {
                            if (user.plus) add(kotlinx.serialization.json.JsonPrimitive("PLUS"))
                            if (user.live) add(kotlinx.serialization.json.JsonPrimitive("LIVE"))
                        })
                        put("evaluatedAt", Instant.now().toString())
                    }
                })
            }
        }
    }.start(wait = false)

    val baseUrl: String = "http://127.0.0.1:" + runBlocking { server.engine.resolvedConnectors().first().port }

    /** Test-only: gives the account PLUS (and LIVE, which needs PLUS). */
    fun grant(email: String, plus: Boolean, live: Boolean = false) {
        val user = users.getValue(email)
        user.plus = plus || live
        user.live = live
    }

    override fun close() = server.stop(0, 0)

    private fun authenticated(user: User, token: String? = newSession(user)) = buildJsonObject {
        put("status", 200)
        putJsonObject("data") {
            putJsonObject("user") {
                put("id", user.id)
                put("email", user.email)
                put("display", user.email.substringBefore('@'))
                put("has_usable_password", true)
            }
        }
        putJsonObject("meta") {
            put("is_authenticated", true)
            token?.let { put("session_token", it) }
        }
    }

    private fun newSession(user: User): String = UUID.randomUUID().toString().also { sessions[it] = user }

    private fun signedOut() = buildJsonObject {
        put("status", 401)
        putJsonObject("data") { putJsonArray("flows") { } }
        putJsonObject("meta") { put("is_authenticated", false) }
    }

    private fun error(code: String) = buildJsonObject {
        put("status", 400)
        putJsonArray("errors") { add(buildJsonObject { put("code", code) }) }
    }

    private fun ApplicationCall.sessionUser(): User? = request.headers["X-Session-Token"]?.let { sessions[it] }

    private suspend fun ApplicationCall.json(): JsonObject = Json.parseToJsonElement(receiveText()) as JsonObject

    private fun JsonObject.text(name: String): String = getValue(name).jsonPrimitive.content

    private suspend fun ApplicationCall.reply(status: Int, body: JsonObject) =
        respondText(body.toString(), ContentType.Application.Json, HttpStatusCode.fromValue(status))
}
