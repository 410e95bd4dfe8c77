/*
 * Contract for a diagnostic layer: three descriptor properties, plus two suspending calls, one
 * resolving a decision and one producing a result.
 */
package com.welrivex.dashobd.layers

interface DiagnosticLayer {
    val descriptor: DiagnosticLayerDescriptor
    val providerDescriptor: DiagnosticProviderDescriptor
    val route: DiagnosticRouteDescriptor

    suspend fun resolve(context: LayerResolutionContext): ResolvedLayerDecision
    suspend fun execute(context: LayerExecutionContext): DiagnosticLayerResult
}
