/*
 * Engine layouts, each paired with its text label; FLAT_4's label is "Flat-4".
 */
package zenvolor.ui.drive

enum class EngineLayout(val label: String) {
    I3("I3"),
    I4("I4"),
    I5("I5"),
    I6("I6"),
    V6("V6"),
    V8("V8"),
    V10("V10"),
    V12("V12"),
    V16("V16"),
    FLAT_4("Flat-4"),
    FLAT_6("Flat-6"),
    ROTARY("Rotary"),
    EV("EV"),
    HYBRID("Hybrid"),
    OTHER("Other"),
}
