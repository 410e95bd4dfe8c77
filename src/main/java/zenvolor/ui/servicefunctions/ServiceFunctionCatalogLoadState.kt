/*
 * Outcomes of loading the service-function catalog; Partial and Unavailable carry the
 * packaged-data issues that were found, while Available and NoFunctionsApplicable carry no data.
 */
package zenvolor.ui.servicefunctions

import com.welrivex.dashobd.packageddata.PackagedDataIssue

sealed interface ServiceFunctionCatalogLoadState {
    data object Available : ServiceFunctionCatalogLoadState

    data object NoFunctionsApplicable : ServiceFunctionCatalogLoadState

    data class Partial(val issues: List<PackagedDataIssue>) : ServiceFunctionCatalogLoadState

    data class Unavailable(val issues: List<PackagedDataIssue>) : ServiceFunctionCatalogLoadState
}
