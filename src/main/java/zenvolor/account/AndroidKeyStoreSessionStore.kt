/*
 * Keeps the session token in a file under the app's files directory, handing each read, write and
 * clear to a FileSessionStore keyed by the alias below.
 */
package zenvolor.account

import android.content.Context

class AndroidKeyStoreSessionStore(context: Context) : SessionStore {
    private val delegate: FileSessionStore = FileSessionStore(
        file = context.filesDir.toPath().resolve("secure-session").resolve("session.bin"),
        keyProvider = AndroidKeyStoreKeyProvider(KEY_ALIAS),
    )

    override suspend fun read(): String? = delegate.read()

    override suspend fun write(token: String) = delegate.write(token)

    override suspend fun clear() = delegate.clear()

    private companion object {
        const val KEY_ALIAS = "zenvolor.account.session.v1"
    }
}
