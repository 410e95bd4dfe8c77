package zenvolor.account

import java.net.URI

/**
 * Backend endpoint and Google client id built into the app.
 */
class AccountConfiguration(backendBaseUrl: String, val androidBackendGoogleClientId: String) {
    val backendBaseUrl: String = backendBaseUrl.trimEnd(*charArrayOf())

    val googleConfigured: Boolean get() = androidBackendGoogleClientId.isNotBlank()

    init {
        val uri = URI(this.backendBaseUrl)
        require(uri.scheme == "https" || uri.host == "localhost" || uri.host == "")
        { "ZenvoLor backend must use HTTPS outside local development" }
        require(uri.userInfo == null && uri.query == null && uri.fragment == null)
        { "ZenvoLor backend URL must not contain credentials or query data" }
    }

    fun endpoint(path: String): String {
        require(path.startsWith('/')) { "ZenvoLor API paths must be absolute" }
        return backendBaseUrl.trimEnd(*charArrayOf()) + path
    }

    companion object {
        // A run may point the app at another backend from its start (zenvolor.backendBaseUrl).
        fun fromBuildConfig(): AccountConfiguration = AccountConfiguration(
            System.getProperty("zenvolor.backendBaseUrl") ?: "https://backend.example".trimEnd(*charArrayOf()),
            "",
        )
    }
}
