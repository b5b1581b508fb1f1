@file:UseSerializers(UUIDSerializer::class, LocalDateSerializer::class)

package models

import kotlinx.serialization.Serializable
import kotlinx.serialization.UseSerializers
import java.time.LocalDate
import java.util.UUID

/**
 * An element of the collection; its fields follow HumanBeingTable's columns, and the database
 * assigns the id on write. The natural order, used by add_if_max and add_if_min, is by
 * minutesOfWaiting.
 */
@Serializable
data class HumanBeing(
    var id: UUID? = null,
    val name: String,
    val ownerId: UUID,
    val coordinates: Coordinates,
    val creationDate: LocalDate,
    val realHero: Boolean,
    val hasToothpick: Boolean,
    val impactSpeed: Double,
    val soundtrackName: String,
    val minutesOfWaiting: Float,
    val car: Car,
    val weaponType: WeaponType? = null
) : Comparable<HumanBeing> {
    override fun compareTo(other: HumanBeing): Int = minutesOfWaiting.compareTo(other.minutesOfWaiting)
}
