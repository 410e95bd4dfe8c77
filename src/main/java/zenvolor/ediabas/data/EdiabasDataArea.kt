/*
 * The two vendor areas that a health record can belong to.
 */
package zenvolor.ediabas.data

enum class EdiabasDataArea {
    BMW,
    VAG,
}
