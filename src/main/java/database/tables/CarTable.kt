/*
 * Maps the car table: a UUID key and one optional flag.
 */
package database.tables

import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable

object CarTable : UUIDTable("car") {
    val cool = bool("cool").nullable()
}
