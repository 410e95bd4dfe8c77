/*
 * Pairs a service function with its display status and optional detail text.
 */
package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.servicefunctions.ServiceFunction

data class ServiceFunctionUiItem(
    val function: ServiceFunction,
    val status: ServiceFunctionStatus,
    val statusDetail: String? = null
)
