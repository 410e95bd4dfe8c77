/*
 * Lists three preset layouts and three custom layouts.
 */
package zenvolor.layout

enum class LayoutType {
    BALANCED,
    PERFORMANCE,
    ECO,
    CUSTOM_1,
    CUSTOM_2,
    CUSTOM_3
}
