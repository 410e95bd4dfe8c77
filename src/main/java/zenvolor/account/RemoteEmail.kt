package zenvolor.account

/** One address on the signed-in account, as the server reports it. */
data class RemoteEmail(
    val email: String,
    val verified: Boolean,
    val primary: Boolean,
)
