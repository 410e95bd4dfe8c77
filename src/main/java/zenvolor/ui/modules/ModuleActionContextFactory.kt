/*
 * Builds an action's context from the borrowed value and its operation id.
 */
package zenvolor.ui.modules

fun interface ModuleActionContextFactory<in B, out C> {
    fun create(borrow: B, operationId: String): C
}
