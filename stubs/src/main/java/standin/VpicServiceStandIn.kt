// Stand-in for the NHTSA vPIC web service (https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValuesExtended/<VIN>
// ?format=json[&modelyear=<year>]) on 127.0.0.1 only. The app's NhtsaVpicClient fixes that https origin, so the
// stand-in is reached as the JVM's HTTPS proxy with its own certificate (HttpsOriginStandIn), and answers from its
// own small table: make and plant by WMI, model and series by the VIN's characters 4-7, model year from the
// modelyear parameter or the year code.
package standin

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class VpicServiceStandIn : HttpsOriginStandIn("vpic.nhtsa.dot.gov") {
    private class Maker(val make: String, val manufacturer: String, val plantCountry: String)
    private class Line(val model: String, val series: String, val trim: String, val bodyClass: String, val fuel: String)

    private val makers = mapOf(
        "1FT" to Maker("FORD", "FORD MOTOR COMPANY, USA", "UNITED STATES (USA)"),
        "1G1" to Maker("CHEVROLET", "GENERAL MOTORS LLC", "UNITED STATES (USA)"),
        "5YJ" to Maker("TESLA", "TESLA, INC.", "UNITED STATES (USA)"),
    )
    private val lines = mapOf(
        "1FTEW1" to Line("F-150", "SuperCrew", "XLT", "Pickup", "Gasoline"),
        "1G1ZD5" to Line("Malibu", "1LT", "LT", "Sedan/Saloon", "Gasoline"),
        "5YJ3E1" to Line("Model 3", "Long Range", "AWD", "Sedan/Saloon", "Electric"),
    )
    // Year codes of the 2010-2024 cycle.
    private val yearCodes = "ABCDEFGHJKLMNPR".withIndex().associate { (i, c) -> c to 2010 + i }

    override fun answer(target: String): Answer {
        val path = target.substringBefore('?')
        val query = target.substringAfter('?', "").split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
        val vin = path.removePrefix("/api/vehicles/DecodeVinValuesExtended/")
        if (vin == path || query["format"] != "json") return Answer("404 Not Found", JSON, "{}".toByteArray())
        val maker = makers[vin.take(3)]
        val line = lines[vin.take(6)]
        val year = query["modelyear"]?.toIntOrNull() ?: yearCodes[vin.getOrNull(9)]
        val row = buildJsonObject {
            put("VIN", vin)
            put("ErrorCode", if (maker == null) "7" else "0")
            put("ErrorText", if (maker == null) "7 - Manufacturer is not registered with NHTSA" else "0 - VIN decoded clean")
            put("ModelYear", if (maker == null) "" else year?.toString().orEmpty())
            put("Make", maker?.make.orEmpty())
            put("Manufacturer", maker?.manufacturer.orEmpty())
            put("PlantCountry", maker?.plantCountry.orEmpty())
            put("Model", line?.model.orEmpty())
            put("Series", line?.series.orEmpty())
            put("Trim", line?.trim.orEmpty())
            put("BodyClass", line?.bodyClass.orEmpty())
            put("FuelTypePrimary", line?.fuel.orEmpty())
        }
        val envelope = buildJsonObject {
            put("Count", 1)
            put("Message", JsonPrimitive("Results returned successfully"))
            put("SearchCriteria", "VIN:$vin")
            put("Results", buildJsonArray { add(row) })
        }
        return Answer("200 OK", JSON, envelope.toString().toByteArray())
    }

    private companion object {
        const val JSON = "application/json"
    }
}
