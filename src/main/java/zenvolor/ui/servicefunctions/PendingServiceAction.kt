/*
 * Holds the service functions waiting for confirmation and builds one confirmation message from
 * them.
 */
package zenvolor.ui.servicefunctions

data class PendingServiceAction(val items: List<ServiceFunctionUiItem>) {
    val confirmationText: String
        get() = if (items.size == 1) {
            items.first().function.confirmationText
        } else {
            "This will run: ${items.joinToString(", ") { it.function.name }}."
        }
}
