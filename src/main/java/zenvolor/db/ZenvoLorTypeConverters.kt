/*
 * Converts entity field values to and from the single String a Room column holds, in pairs where
 * each to function reverses its from function. Enums round-trip through their constant names and
 * collections through JSON using the default Json instance. Reading therefore depends on the
 * stored text still matching current names and shapes. CompatibilityDao_Impl keeps one instance
 * and calls the enum pairs directly.
 */
package zenvolor.db

import androidx.room.TypeConverter
import com.welrivex.dashobd.protocol.DiagnosticProtocolFamily
import zenvolor.domain.ConfidenceLevel
import zenvolor.domain.DiagnosticConnectorType
import zenvolor.domain.NormalizedSignal
import zenvolor.domain.VehicleCategory
import zenvolor.logging.LoggedSignalSample
import zenvolor.reasoning.LikelyFixRecommendation
import zenvolor.report.IssueType
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Room [TypeConverter]s for all non-primitive field types used in ZenvoLor Room entities.
 *
 * Enum types are stored as their `name` String.
 * Complex objects and List types are stored as JSON Strings via kotlinx.serialization.
 */
class ZenvoLorTypeConverters {

    // ---- IssueType enum -----------------------------------------------------------

    @TypeConverter
    fun fromIssueType(v: IssueType): String = v.name

    /**
     * valueOf throws IllegalArgumentException for text that is not an existing constant name, so
     * renaming or removing a constant breaks rows already stored.
     */
    @TypeConverter
    fun toIssueType(v: String): IssueType = IssueType.valueOf(v)

    // ---- VehicleCategory enum ------------------------------------------------------

    @TypeConverter
    fun fromVehicleCategory(v: VehicleCategory): String = v.name

    /**
     * The name must match exactly, including case.
     */
    @TypeConverter
    fun toVehicleCategory(v: String): VehicleCategory = VehicleCategory.valueOf(v)

    // ---- DiagnosticProtocolFamily enum ---------------------------------------------

    @TypeConverter
    fun fromDiagnosticProtocolFamily(v: DiagnosticProtocolFamily): String = v.name

    @TypeConverter
    fun toDiagnosticProtocolFamily(v: String): DiagnosticProtocolFamily =
        DiagnosticProtocolFamily.valueOf(v)

    // ---- DiagnosticConnectorType enum ----------------------------------------------

    @TypeConverter
    fun fromDiagnosticConnectorType(v: DiagnosticConnectorType): String = v.name

    @TypeConverter
    fun toDiagnosticConnectorType(v: String): DiagnosticConnectorType =
        DiagnosticConnectorType.valueOf(v)

    // ---- ConfidenceLevel enum ------------------------------------------------------

    @TypeConverter
    fun fromConfidenceLevel(v: ConfidenceLevel): String = v.name

    /**
     * As with the other enum readers, an unknown name throws instead of falling back to a default.
     */
    @TypeConverter
    fun toConfidenceLevel(v: String): ConfidenceLevel = ConfidenceLevel.valueOf(v)

    // ---- List<String> -------------------------------------------------------------

    @TypeConverter
    fun fromStringList(v: List<String>): String = Json.encodeToString(ListSerializer(String.serializer()), v)

    /**
     * Expects a JSON array of strings, so ["a","b"] decodes to listOf("a", "b"); text that is not
     * such an array throws a SerializationException.
     */
    @TypeConverter
    fun toStringList(v: String): List<String> =
        Json.decodeFromString(ListSerializer(String.serializer()), v)

    // ---- List<NormalizedSignal> ---------------------------------------------------

    @TypeConverter
    fun fromNormalizedSignalList(v: List<NormalizedSignal>): String =
        Json.encodeToString(
            ListSerializer(String.serializer()),
            v.map { it.name }
        )

    /**
     * The list is stored as a JSON array of constant names, which keeps order and duplicates. Each
     * name is parsed with valueOf, so one unknown name fails the whole list.
     */
    @TypeConverter
    fun toNormalizedSignalList(v: String): List<NormalizedSignal> =
        Json.decodeFromString(ListSerializer(String.serializer()), v)
            .map { NormalizedSignal.valueOf(it) }

    // ---- Map<NormalizedSignal, String> ---------------------------------------------

    @TypeConverter
    fun fromNormalizedSignalMap(v: Map<NormalizedSignal, String>): String =
        Json.encodeToString(
            MapSerializer(String.serializer(), String.serializer()),
            v.mapKeys { it.key.name }
        )

    /**
     * Keys are written as constant names in a JSON object with string values. Each key is parsed
     * back with valueOf, so an unknown key throws rather than being dropped.
     */
    @TypeConverter
    fun toNormalizedSignalMap(v: String): Map<NormalizedSignal, String> =
        Json.decodeFromString(
            MapSerializer(String.serializer(), String.serializer()),
            v
        ).mapKeys { NormalizedSignal.valueOf(it.key) }

    // ---- List<LoggedSignalSample> -------------------------------------------------

    @TypeConverter
    fun fromLoggedSignalSampleList(v: List<LoggedSignalSample>): String =
        Json.encodeToString(ListSerializer(LoggedSignalSample.serializer()), v)

    /**
     * Under the default Json settings, a key the class does not declare makes decoding throw.
     */
    @TypeConverter
    fun toLoggedSignalSampleList(v: String): List<LoggedSignalSample> =
        Json.decodeFromString(ListSerializer(LoggedSignalSample.serializer()), v)

    // ---- LikelyFixRecommendation --------------------------------------------------

    @TypeConverter
    fun fromLikelyFixRecommendation(v: LikelyFixRecommendation): String =
        Json.encodeToString(LikelyFixRecommendation.serializer(), v)

    /**
     * Decodes a single JSON object, and the same default rule applies: undeclared fields cause an
     * error.
     */
    @TypeConverter
    fun toLikelyFixRecommendation(v: String): LikelyFixRecommendation =
        Json.decodeFromString(LikelyFixRecommendation.serializer(), v)
}
