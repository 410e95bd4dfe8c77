/*
 * Holds a module's variant and software strings plus the source they came from.
 */
package zenvolor.scanner

data class ValidatedModuleIdentity(
    val variant: String,
    val software: String,
    val identitySource: String,
)
