package zenvolor.ediabas.host

/** A single result set, held as its list of fields. */
data class EdiabasHostResultSet(
    val fields: List<EdiabasHostResultField>
)
