package zenvolor.account

/** The session after the exchange. */
data class GoogleExchange(
    val sessionToken: String,
    val userId: String,
)
