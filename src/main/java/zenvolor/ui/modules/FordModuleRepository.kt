/*
 * Reads the Ford module catalog JSON from the app assets and parses it. On success the modules are
 * wrapped in Complete; on failure one issue, tagged with the failing stage, is wrapped in Failed.
 * Whatever the first call produces, success or failure, is stored in a volatile field and handed
 * back by every later call.
 */
package zenvolor.ui.modules

import android.content.Context
import com.welrivex.dashobd.ford.FordModule
import com.welrivex.dashobd.ford.FordModuleDatabase
import com.welrivex.dashobd.packageddata.AssetLoadStage
import com.welrivex.dashobd.packageddata.PackagedDataLoadResult
import com.welrivex.dashobd.packageddata.packagedDataIssue
import kotlinx.serialization.SerializationException

/** Loads the packaged Ford catalog once and exposes typed success or failure. */
internal object FordModuleRepository {
    private const val ASSET_PATH = "vehicle_profiles/ford/ford_modules.json"
    @Volatile
    private var cached: PackagedDataLoadResult<List<FordModule>>? = null

    fun load(context: Context): PackagedDataLoadResult<List<FordModule>> {
        cached?.let { return it }
        val result = try {
            val text = context.assets.open(ASSET_PATH).bufferedReader().use { it.readText() }
            PackagedDataLoadResult.Complete(FordModuleDatabase.parse(text).modules)
        } catch (e: SerializationException) {
            // SerializationException extends IllegalArgumentException, so it must be caught first
            // or decode errors would be tagged VALIDATE.
            PackagedDataLoadResult.Failed(listOf(packagedDataIssue(ASSET_PATH, AssetLoadStage.DECODE, e)))
        } catch (e: IllegalArgumentException) {
            PackagedDataLoadResult.Failed(listOf(packagedDataIssue(ASSET_PATH, AssetLoadStage.VALIDATE, e)))
        } catch (e: Exception) {
            // Any other exception, such as the IOException from a missing asset, is tagged OPEN.
            PackagedDataLoadResult.Failed(listOf(packagedDataIssue(ASSET_PATH, AssetLoadStage.OPEN, e)))
        }
        cached = result
        return result
    }
}
