/*
 * Declares route entry, baseline restoration and route sanity checks for diagnostic routes. Each
 * overload that takes a PhysicalWriteAuthorization calls authorizePhysicalWrite first and then
 * delegates to the matching plain method. If authorization throws, the route operation is never
 * started.
 */
package com.welrivex.dashobd.layers

import com.welrivex.dashobd.connection.PhysicalWriteAuthorization

interface DiagnosticRouteController {
    suspend fun enter(route: DiagnosticRouteDescriptor): RouteTransitionResult

    suspend fun restoreBaseline(): RouteTransitionResult

    suspend fun sanityCheck(route: DiagnosticRouteDescriptor): Boolean

    suspend fun enter(
        route: DiagnosticRouteDescriptor,
        authorization: PhysicalWriteAuthorization,
    ): RouteTransitionResult {
        authorization.authorizePhysicalWrite()
        return enter(route)
    }

    suspend fun restoreBaseline(authorization: PhysicalWriteAuthorization): RouteTransitionResult {
        authorization.authorizePhysicalWrite()
        return restoreBaseline()
    }

    suspend fun sanityCheck(
        route: DiagnosticRouteDescriptor,
        authorization: PhysicalWriteAuthorization,
    ): Boolean {
        authorization.authorizePhysicalWrite()
        return sanityCheck(route)
    }
}
