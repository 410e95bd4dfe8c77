package zenvolor.ediabas.host

/** One named field of a host result set, with its value as the host rendered it. */
data class EdiabasHostResultField(
    val name: String,
    val value: String,
)
