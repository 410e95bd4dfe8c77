/*
 * Fixed warning text and the confirm and cancel labels for the Expert Mode acknowledgement step.
 */
package zenvolor.expertmode

object ExpertModeWarning {
    val copy =
        "Expert Mode surfaces advanced sensor sources that are not validated for all vehicles.\nSome readings may be inaccurate or misleading. Use with caution."

    val acknowledgeCta = "Enable Expert Mode"
    val dismissCta = "Cancel"
}
