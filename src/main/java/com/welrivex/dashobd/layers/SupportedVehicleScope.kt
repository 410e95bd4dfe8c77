/*
 * Describes which vehicles are supported: all of them, a set of makes, or listed platforms of one
 * make, each with a display label. An empty set or a blank entry fails construction with
 * IllegalArgumentException.
 */
package com.welrivex.dashobd.layers

sealed interface SupportedVehicleScope {
    val label: String

    data object AllVehicles : SupportedVehicleScope {
        override val label: String = "all vehicles"
    }

    data class Manufacturers(val makes: Set<String>) : SupportedVehicleScope {
        init {
            require(makes.isNotEmpty() && makes.none { it.isBlank() }) {
                "Manufacturer scope must contain at least one non-blank make."
            }
        }

        /**
         * Sorting makes the label independent of set order, so {Ford, Audi} gives Audi/Ford.
         */
        override val label: String = makes.sorted().joinToString("/")
    }

    data class VerifiedPlatforms(
        val make: String,
        val platforms: Set<String>,
    ) : SupportedVehicleScope {
        init {
            require(make.isNotBlank()) { "Verified platform make must not be blank." }
            require(platforms.isNotEmpty() && platforms.none { it.isBlank() }) {
                "Verified platform scope must contain at least one non-blank platform."
            }
        }

        /**
         * For example, make Ford with platforms {P2, P1} gives the label Ford P1/P2.
         */
        override val label: String = "$make ${platforms.sorted().joinToString("/")}"
    }
}
