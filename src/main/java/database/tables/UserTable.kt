/*
 * Maps the user table: a UUID key, a username, a password and an optional token.
 */
package database.tables

import org.jetbrains.exposed.v1.core.Column
import org.jetbrains.exposed.v1.core.dao.id.java.UUIDTable

object UserTable : UUIDTable("user") {
    val username: Column<String> = text("username")
    val password = text("password")

    val token = text("fresh_token").nullable()
}
