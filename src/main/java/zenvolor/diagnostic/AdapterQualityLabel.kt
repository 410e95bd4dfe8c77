/*
 * Five grades for adapter connection quality, used as AdapterQualityResult's label.
 */
package zenvolor.diagnostic

enum class AdapterQualityLabel {
    EXCELLENT,
    GOOD,
    LIMITED,
    UNSTABLE,
    UNSUPPORTED
}
