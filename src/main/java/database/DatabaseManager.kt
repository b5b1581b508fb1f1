/*
 * Builds a pooled PostgreSQL connection from environment variables or system properties, registers
 * it with Exposed, then creates the weapontype enum and the tables in one transaction. start must
 * run before test, because test's transaction needs the connection that start registers.
 */
package database

import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import database.tables.CarTable
import database.tables.CoordinatesTable
import database.tables.HumanBeingTable
import database.tables.UserTable
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

class DatabaseManager {
    /**
     * Set only by start; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var dataSource: HikariDataSource
        private set

    fun start() {
        val config = HikariConfig().apply {
            jdbcUrl = System.getenv("DB_URL")
                ?: System.getProperty("DB_URL")
                        ?: "jdbc:postgresql://localhost:5432/prog7_db"

            driverClassName = "org.postgresql.Driver"

            // Environment variables win over system properties; if both are missing, start throws
            // IllegalStateException before any pool exists.
            username = System.getenv("DB_USER")
                ?: System.getProperty("DB_USER")
                        ?: error("DB_USER not set")

            password = System.getenv("DB_PASS")
                ?: System.getProperty("DB_PASS")
                        ?: error("DB_PASS not set")

            maximumPoolSize = 11

            // Changes made through the pool take effect only when an Exposed transaction commits.
            isAutoCommit = false
            transactionIsolation = "TRANSACTION_REPEATABLE_READ"
            validate()
        }

        dataSource = HikariDataSource(config)
        Database.connect(dataSource)

        // The enum must exist before the tables, because humanBeing's weapon_type column is
        // declared with this type.
        transaction {
            // Create the weapontype enum unless it already exists
            exec(
                """
                DO $$ BEGIN
                    CREATE TYPE weapontype AS ENUM ('HAMMER', 'SHOTGUN', 'BAT');
                EXCEPTION
                    WHEN duplicate_object THEN null;
                END $$;
            """
            )

            SchemaUtils.create(CoordinatesTable)
            SchemaUtils.create(CarTable)
            SchemaUtils.create(HumanBeingTable)
            SchemaUtils.create(UserTable)
        }
    }

    /**
     * Returns the name of every humanBeing row, or an empty list when the table has none.
     */
    fun test(): List<String> {
        val names: MutableList<String> = ArrayList()

        transaction {
            HumanBeingTable.selectAll().forEach() {
                names.add(it[HumanBeingTable.name])
            }
        }

        return names
    }
}
