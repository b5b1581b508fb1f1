/*
 * Maps the humanBeing table, whose rows point by UUID to a user, a coordinates row and a car, and
 * whose weapon is stored in the PostgreSQL weapontype enum.
 */
package database.tables

import models.WeaponType
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable
import org.jetbrains.exposed.v1.javatime.date
import org.postgresql.util.PGobject

object HumanBeingTable : UUIDTable("humanBeing") {
    val owner_id = reference("owner_id", UserTable.id)
    val name = text("name")
    val coordinates = reference("coordinates", CoordinatesTable.id)
    val creationDate = date("creation_date")
    val realHero = bool("real_hero")
    val hasToothpick = bool("has_toothpick")
    val impactSpeed = double("impact_speed")
    val soundtrackName = text("soundtrack_name")
    val minutesOfWaiting = float("minutes_of_waiting")
    val car = reference("car", CarTable.id)

    /**
     * Reads accept either a PGobject or a String and upper-case the text before valueOf, so 'bat'
     * becomes BAT; unknown text makes valueOf throw IllegalArgumentException.
     */
    val weaponType = customEnumeration(
        name = "weapon_type",
        sql = "weapontype",
        fromDb = { value ->
            val str = when (value) {
                is PGobject -> value.value!!
                is String -> value
                else -> error("Unexpected type: ${value::class}")
            }
            WeaponType.valueOf(str.uppercase())
        },
        toDb = { value ->
            PGobject().apply {
                // Tagging the value as weapontype lets PostgreSQL store it in the enum column.
                type = "weapontype"
                this.value = value.name
            }
        }
    ).nullable().default(null)
}
