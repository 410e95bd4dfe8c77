/*
 * Implements DiagnosticRouteController as a route that cannot be entered: enter always returns
 * Failed with a fixed message, sanityCheck always returns false, and restoreBaseline always
 * returns Success.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.layers.DiagnosticRouteController
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.RouteTransitionResult

class NativeInstalledModuleRequest : DiagnosticRouteController {
    override suspend fun enter(route: DiagnosticRouteDescriptor): RouteTransitionResult.Failed =
        RouteTransitionResult.Failed("Task 11 native module discovery is unavailable.")

    override suspend fun sanityCheck(route: DiagnosticRouteDescriptor): Boolean = false

    /**
     * Nothing is ever entered, so there is no state to undo and Success is returned directly.
     */
    override suspend fun restoreBaseline(): RouteTransitionResult.Success = RouteTransitionResult.Success
}
