/*
 * Records a raw dispatch failure; dispatchId is nullable, so a failure can be recorded without a
 * dispatch id.
 */
package zenvolor.scanner

import com.welrivex.dashobd.layers.RawModuleDispatchFailureDetail

internal data class ValidRawFailure(
    val evidenceId: String,
    val physicalGeneration: Long,
    val dispatchId: String?,
    val detail: RawModuleDispatchFailureDetail,
)
