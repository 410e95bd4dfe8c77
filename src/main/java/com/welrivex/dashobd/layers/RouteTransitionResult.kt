/*
 * Reports a route transition as either success or failure with a detail message.
 */
package com.welrivex.dashobd.layers

sealed interface RouteTransitionResult {
    data object Success : RouteTransitionResult
    data class Failed(val detail: String) : RouteTransitionResult
}
