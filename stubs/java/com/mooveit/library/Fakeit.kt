// Stand-in for Fakeit (com.mooveit.library), fake data for development builds: not served by any
// registry; written from this app's callers. Values are picked at random from small built-in lists.
package com.mooveit.library

import kotlin.random.Random

/**
 * Here init loads nothing and values come only from the fixed lists below, whereas the library's
 * init reads per-locale data files that hold far more values.
 */
object Fakeit {
    /** The lists are built in, so there is nothing to load. */
    @JvmStatic
    fun init() {
    }

    @JvmStatic
    fun name() = Name

    @JvmStatic
    fun address() = Address

    @JvmStatic
    fun gameOfThrones() = GameOfThrones

    object Name {
        private val firstNames = listOf("Anna", "Ben", "Clara", "David", "Emma", "Felix", "Hannah",
            "Jonas", "Lena", "Lukas", "Maria", "Noah", "Sophie", "Tom")
        private val lastNames = listOf("Bauer", "Becker", "Fischer", "Hoffmann", "Koch", "Meyer",
            "Muller", "Richter", "Schmidt", "Schneider", "Schulz", "Wagner", "Weber", "Wolf")

        fun firstName() = firstNames.random()

        fun lastName() = lastNames.random()
    }

    object Address {
        private val streetNames = listOf("Birch", "Cedar", "Elm", "Hill", "Lake", "Maple", "Mill",
            "Oak", "Park", "Pine", "River", "Station")
        private val streetSuffixes = listOf("Street", "Road", "Avenue", "Lane", "Way")

        fun streetAddress() = "${streetNames.random()} ${streetSuffixes.random()}"

        fun buildingNumber() = Random.nextInt(1, 200).toString()

        fun zipCode() = Random.nextInt(10000, 100000).toString()
    }

    object GameOfThrones {
        private val cities = listOf("Braavos", "King's Landing", "Lannisport", "Meereen", "Oldtown",
            "Pentos", "Qarth", "Sunspear", "Volantis", "White Harbor", "Winterfell")

        fun city() = cities.random()
    }
}
