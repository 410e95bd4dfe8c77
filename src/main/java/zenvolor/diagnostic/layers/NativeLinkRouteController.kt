package zenvolor.diagnostic.layers

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization
import com.welrivex.dashobd.connection.PhysicalWriteAuthorizationDeniedException
import com.welrivex.dashobd.layers.DiagnosticRouteController
import com.welrivex.dashobd.layers.DiagnosticRouteDescriptor
import com.welrivex.dashobd.layers.RouteTransitionResult
import com.welrivex.dashobd.link.DiagnosticLink
import kotlin.coroutines.cancellation.CancellationException

/**
 * [DiagnosticLink]-backed route controller used by native clean-room layers.
 *
 * Entering the route is a no-op and restoring the baseline returns the link
 * to OBD defaults via [DiagnosticLink.restoreObdDefaults]. The sanity check
 * always reports false. The authorized variants check physical-write
 * authorization first, and a denied authorization is never turned into a
 * failed result.
 */
class NativeLinkRouteController(private val link: DiagnosticLink) : DiagnosticRouteController {

    override suspend fun enter(route: DiagnosticRouteDescriptor): RouteTransitionResult =
        RouteTransitionResult.Success

    override suspend fun enter(
        route: DiagnosticRouteDescriptor,
        authorization: PhysicalWriteAuthorization,
    ): RouteTransitionResult {
        // This throws on denial, so Success is returned only after authorization passes. The link
        // is not touched either way.
        authorization.authorizePhysicalWrite()
        return RouteTransitionResult.Success
    }

    override suspend fun sanityCheck(route: DiagnosticRouteDescriptor): Boolean =
        false

    override suspend fun sanityCheck(
        route: DiagnosticRouteDescriptor,
        authorization: PhysicalWriteAuthorization,
    ): Boolean {
        // Even after authorization passes the result is false, the same as the unauthorized check.
        authorization.authorizePhysicalWrite()
        return false
    }

    /**
     * Any error from the link other than cancellation becomes Failed, with fallback text when the error has no message.
     */
    override suspend fun restoreBaseline(): RouteTransitionResult = try {
        link.restoreObdDefaults()
        RouteTransitionResult.Success
    } catch (error: CancellationException) {
        throw error
    } catch (error: Throwable) {
        RouteTransitionResult.Failed(error.message ?: "native link restoration failed")
    }

    override suspend fun restoreBaseline(
        authorization: PhysicalWriteAuthorization,
    ): RouteTransitionResult = try {
        link.restoreObdDefaults(authorization)
        RouteTransitionResult.Success
    } catch (error: CancellationException) {
        throw error
    } catch (error: PhysicalWriteAuthorizationDeniedException) {
        throw error
    } catch (error: Throwable) {
        RouteTransitionResult.Failed(error.message ?: "native link restoration failed")
    }
}
