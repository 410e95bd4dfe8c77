/*
 * Predicate for whether an automatic update check may run now; a lambda can implement it.
 */
package zenvolor.update

fun interface AutomaticUpdateCheckGate {
    fun isSafeToCheckNow(): Boolean
}
