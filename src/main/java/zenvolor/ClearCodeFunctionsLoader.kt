/*
 * Loads all packaged service functions and keeps only those whose parsed category is code
 * clearing.
 */
package zenvolor

import android.content.Context

import com.welrivex.dashobd.packageddata.PackagedDataLoadResult
import com.welrivex.dashobd.servicefunctions.ServiceFunction
import com.welrivex.dashobd.servicefunctions.ServiceFunctionCategory
import com.welrivex.dashobd.servicefunctions.ServiceFunctionRepository

/**
 * consentContext must not be null, because the !! throws before any loading starts, so callers
 * have to supply a context.
 */
internal suspend fun loadClearCodeFunctions(consentContext: Context?): List<ServiceFunction> =
    when (val result = ServiceFunctionRepository(consentContext!!).loadAll()) {
        is PackagedDataLoadResult.Complete ->
            result.value.filter { it.parsedCategory == ServiceFunctionCategory.CODE_CLEARING }
        // Incomplete or failed loads offer no code clearing functions.
        is PackagedDataLoadResult.Partial, is PackagedDataLoadResult.Failed -> emptyList()
    }
