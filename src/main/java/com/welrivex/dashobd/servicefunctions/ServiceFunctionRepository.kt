/*
 * Lists the packaged function packs, loads each one and verifies fully loaded packs, merging all
 * functions and issues into one load result. A failed discovery ends the load at once. After that,
 * a failing pack only adds issues while the other packs keep loading. The filter helpers work on a
 * list that loadAll has already returned.
 */
package com.welrivex.dashobd.servicefunctions

import android.content.Context
import com.welrivex.dashobd.packageddata.AssetLoadStage
import com.welrivex.dashobd.packageddata.PackagedDataIssue
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult

/**
 * Discovers and loads every packaged service function pack.
 * Individual pack failures are isolated and reported; valid packs continue to load.
 */
class ServiceFunctionRepository(private val context: Context) {

    suspend fun loadAll(): PackagedDataLoadResult<List<ServiceFunction>> {
        val discovery = FunctionPackLoader.listPacks(context)
        val paths = when (discovery) {
            is PackagedDataLoadResult.Complete -> discovery.value
            is PackagedDataLoadResult.Partial -> discovery.value
            is PackagedDataLoadResult.Failed -> return discovery
        }
        val functions = mutableListOf<ServiceFunction>()
        val issues = mutableListOf<PackagedDataIssue>()
        // Discovery issues are kept, so a partly listed set still reports what was skipped.
        if (discovery is PackagedDataLoadResult.Partial) issues += discovery.issues

        for (path in paths) {
            when (val loaded = FunctionPackLoader.load(context, path)) {
                is PackagedDataLoadResult.Complete -> when (val verification = FunctionPackVerifier.verify(loaded.value)) {
                    PackVerificationResult.Valid -> functions += loaded.value
                    is PackVerificationResult.Invalid -> issues += PackagedDataIssue(
                        path,
                        AssetLoadStage.VALIDATE,
                        null,
                        verification.reason.take(240),
                    )
                }
                is PackagedDataLoadResult.Partial -> {
                    // Partly loaded packs add their functions without going through verification.
                    functions += loaded.value
                    issues += loaded.issues
                }
                is PackagedDataLoadResult.Failed -> issues += loaded.issues
            }
        }
        // Any issue makes the result Partial, or Failed when no function loaded. For example, with
        // two packs where one is invalid, the result is Partial and holds the valid pack's
        // functions.
        return when {
            issues.isEmpty() -> PackagedDataLoadResult.Complete(functions)
            functions.isEmpty() -> PackagedDataLoadResult.Failed(issues)
            else -> PackagedDataLoadResult.Partial(functions, issues)
        }
    }

    fun forModule(moduleId: String, all: List<ServiceFunction>): List<ServiceFunction> =
        all.filter { it.targetModuleId == moduleId }

    /**
     * Matches on the enum constant's name, such as BRAKE_SERVICE, not on its displayName.
     */
    fun forCategory(category: ServiceFunctionCategory, all: List<ServiceFunction>): List<ServiceFunction> =
        all.filter { it.category == category.name }

    fun forVehicleMake(make: String?, all: List<ServiceFunction>): List<ServiceFunction> {
        if (make.isNullOrBlank()) return all
        // A function with no vehicle rules matches every make, and so does any rule whose make is
        // null. A null or blank make skips filtering entirely.
        return all.filter { fn ->
            if (fn.supportedVehicles.isEmpty()) true
            else fn.supportedVehicles.any { rule ->
                rule.make == null || rule.make.equals(make, ignoreCase = true)
            }
        }
    }
}
