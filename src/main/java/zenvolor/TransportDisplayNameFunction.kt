/*
 * Exposes transportDisplayName as a function value for callers needing a lambda.
 */
package zenvolor

internal val transportDisplayNameFunction: (String) -> String = ::transportDisplayName
