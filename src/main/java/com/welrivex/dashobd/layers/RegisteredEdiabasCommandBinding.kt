/*
 * Binds an operation id to one EDIABAS sgbd/job pair with its fixed argument list, and checks
 * final job requests against it.
 */
package com.welrivex.dashobd.layers

data class RegisteredEdiabasCommandBinding(
    val operationId: DiagnosticProviderOperationId,
    val sgbd: String,
    val job: String,
    val arguments: List<String> = emptyList()
) {
    init {
        require(sgbd.isNotBlank() && job.isNotBlank())
    }

    /**
     * sgbd and job match with surrounding whitespace and case ignored, so " abc " matches "ABC";
     * arguments must be equal element by element, in order, with case kept.
     */
    internal fun matches(request: FinalPhysicalRequest.EdiabasJob): Boolean {
        return sgbd.trim().uppercase() == request.sgbd.trim().uppercase() &&
            job.trim().uppercase() == request.job.trim().uppercase() &&
            arguments == request.arguments
    }
}
