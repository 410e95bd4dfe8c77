/*
 * Route for descriptor-only layers; any call throws IllegalStateException, since those layers must
 * never run.
 */
package zenvolor.ui.modules

import com.welrivex.dashobd.layers.DiagnosticLayerResult
import com.welrivex.dashobd.layers.LayerExecutionContext

internal suspend fun descriptorOnlyRoute(
    context: LayerExecutionContext,
): DiagnosticLayerResult {
    error("descriptor-only layer must not execute")
}
