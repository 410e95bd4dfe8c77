package zenvolor.cluster

import kotlinx.serialization.Serializable

/** Physical unit configuration. */
@Serializable
data class UnitsConfig(
    val speed: String = "mph",
    val temperature: String = "f",
    val pressure: String = "psi",
    val fuelEconomy: String = "mpg",
)
