/*
 * Reads bundled service-function packs from app assets and reports the outcome as Complete,
 * Partial or Failed instead of throwing. listPacks walks the function_packs asset tree to collect
 * JSON paths, and load turns one such path into a decoded ServiceFunction. Every caught exception
 * becomes a single issue tagged with the asset path and the stage that failed.
 */
package com.welrivex.dashobd.servicefunctions

import android.content.Context
import com.welrivex.dashobd.packageddata.AssetLoadStage
import com.welrivex.dashobd.packageddata.PackagedDataIssue
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult.Complete
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult.Failed
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult.Partial
import kotlinx.serialization.json.Json

/**
 * Loads and enumerates bundled service-function packs from assets.
 */
object FunctionPackLoader {

    /**
     * The "type" discriminator selects polymorphic subtypes, and unknown keys are skipped rather
     * than failing the decode.
     */
    private val json = Json {
        classDiscriminator = "type"
        ignoreUnknownKeys = true
    }

    /** Loads one pack from a bundled asset path. */
    fun load(context: Context, assetPath: String): PackagedDataLoadResult<ServiceFunction> {
        val text = try {
            context.assets.open(assetPath).bufferedReader().use { it.readText() }
        } catch (error: Exception) {
            // Returns straight from the catch, so decoding is never attempted on unreadable
            // assets.
            return error.failure(assetPath, AssetLoadStage.OPEN)
        }
        return try {
            Complete(json.decodeFromString(ServiceFunction.serializer(), text))
        } catch (error: Exception) {
            error.failure(assetPath, AssetLoadStage.DECODE)
        }
    }

    /** Lists bundled `.json` pack asset paths under `function_packs/`, recursively. */
    fun listPacks(context: Context): PackagedDataLoadResult<List<String>> =
        listPacksRecursive(context, "function_packs")

    private fun listPacksRecursive(
        context: Context,
        dir: String,
    ): PackagedDataLoadResult<List<String>> {
        val entries = try {
            context.assets.list(dir)?.toList().orEmpty()
        } catch (error: Exception) {
            return error.failure(dir, AssetLoadStage.LIST)
        }
        val results = mutableListOf<String>()
        val issues = mutableListOf<PackagedDataIssue>()
        // Names ending in .json are taken as packs; every other entry is listed again as a
        // directory.
        entries.forEach { entry ->
            val path = "$dir/$entry"
            when {
                entry.endsWith(".json") -> results.add(path)
                else -> when (val nested = listPacksRecursive(context, path)) {
                    is Complete -> results.addAll(nested.value)
                    is Partial -> {
                        results.addAll(nested.value)
                        issues.addAll(nested.issues)
                    }
                    is Failed -> issues.addAll(nested.issues)
                }
            }
        }
        // An empty directory with no issues still yields Complete(empty), and only issues with no
        // paths yields Failed.
        return when {
            issues.isEmpty() -> Complete(results)
            results.isEmpty() -> Failed(issues)
            else -> Partial(results, issues)
        }
    }

    private fun Exception.failure(assetPath: String, stage: AssetLoadStage): Failed {
        // Whitespace runs become one space, path-like tokens are masked, and the text is cut to
        // 240 characters, so "open failed: /data/x.json" becomes "open failed: <path>".
        val message = message
            ?.replace(Regex("[\\r\\n\\t]+"), " ")
            ?.replace(Regex("""([A-Za-z]:\\|/)[^\s]+"""), "<path>")
            ?.take(240)
        return Failed(
            listOf(
                PackagedDataIssue(
                    assetPath = assetPath,
                    stage = stage,
                    exceptionType = this::class.simpleName,
                    detail = message,
                ),
            ),
        )
    }
}
