/*
 * Defines exactly two polling modes, Automatic and Conservative, with no extra data.
 */
package zenvolor.bt

enum class PollingMode {
    Automatic,
    Conservative,
}
