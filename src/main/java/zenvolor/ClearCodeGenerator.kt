package zenvolor

/**
 * Exposes generateClearCode as a function value returning a String.
 */
internal val clearCodeGenerator: () -> String = ::generateClearCode
