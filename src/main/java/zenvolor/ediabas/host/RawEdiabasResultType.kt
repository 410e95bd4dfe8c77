/*
 * Declares two constants, DECIMAL and INTEGER, with no other members.
 */
package zenvolor.ediabas.host

enum class RawEdiabasResultType {
    DECIMAL,
    INTEGER,
}
