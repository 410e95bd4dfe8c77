package zenvolor.account

/** The signed-in account as the server reports it. */
data class RemoteAccount(
    val id: String,
    val email: String,
    val display: String,
    val hasUsablePassword: Boolean,
)
