/*
 * Defines two channel modes as plain constants with no data.
 */
package zenvolor.ui.modules

internal enum class UdsElm327ChannelMode {
    LEGACY,
    TASK11_ADMITTED_MODULE_SCAN
}
