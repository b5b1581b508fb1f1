/*
 * The collection's repository: reads and writes HumanBeing rows with their coordinates and car,
 * and registers and logs in users, through Exposed transactions. Logs through a file-private logger.
 */
package database

import auth.JWTManager
import database.tables.CarTable
import database.tables.CoordinatesTable
import database.tables.HumanBeingTable
import database.tables.UserTable
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.LocalDate
import java.util.Comparator
import java.util.UUID
import models.Car
import models.Coordinates
import models.HumanBeing
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

private val logger = KotlinLogging.logger {}

/**
 * Each public method runs its queries inside Exposed transaction blocks. getById, getMax, getMin,
 * size and the other derived reads call getAll and work on the loaded list, so each one loads the
 * whole table. jwtManager is used only to issue tokens in login and register.
 */
class Repository(private val jwtManager: JWTManager) {
    /**
     * Taken from the clock when the repository is constructed, not read from the database; getInfo
     * reports it.
     */
    val initDate: LocalDate = LocalDate.now()

    fun getAll(): List<HumanBeing> {
        val beings = mutableListOf<HumanBeing>()
        // Each human row's coordinates and car are fetched with one query each inside the same
        // transaction, so n elements take 2n + 1 queries.
        transaction {
            val humans = HumanBeingTable.selectAll()

            for (human in humans) {
                logger.trace {
                    "getAll. ${human}"
                }
                // single() throws when no row or more than one row matches the referenced id. The
                // exception leaves getAll, and so every read built on it.
                val cord = CoordinatesTable.select(CoordinatesTable.x, CoordinatesTable.y)
                    .where { CoordinatesTable.id eq human[HumanBeingTable.coordinates] }
                    .single()

                val car = CarTable.select(CarTable.cool)
                    .where { CarTable.id eq human[HumanBeingTable.car] }
                    .single()
                // toHumanBeing asserts that x, y and cool are non-null.
                beings.add(toHumanBeing(human, cord, car))
            }
        }
        return beings
    }

    /**
     * Получает элемент с определенным id.
     * Если таких нет, возвращает null.
     */
    fun getById(id: UUID) = getAll().find { it.id == id }

    /**
     * Возвращает максимальный элемент в коллекции.
     * Если коллекция пуста, возвращает null.
     */
    fun getMax() = getAll().maxWithOrNull(Comparator.naturalOrder())

    /**
     * Возвращает минимальный элемент в коллекции.
     * Если коллекция пуста, возвращает null.
     */
    fun getMin() = getAll().minWithOrNull(Comparator.naturalOrder())

    /**
     * Возвращает сумму минут ожидания всех элементов в коллекции.
     * Если коллекция пуста, возвращает 0.
     */
    fun sumOfMinutesOfWaiting() = getAll().sumOf { it.minutesOfWaiting.toDouble() }

    /**
     * Возвращает элемент с минимальным именем.
     * Если коллекция пуста, возвращает null.
     */
    fun minByName() = getAll().minByOrNull { it.name }

    /**
     * Возвращает значения minutesOfWaiting всех элементов,
     * отсортированные по убыванию.
     */
    fun getMinutesOfWaitingDescending() = getAll().map { it.minutesOfWaiting }.sortedDescending()

    /** Возвращает количество элементов */
    fun size() = getAll().size

    /** Проверяет, пуста ли коллекция */
    fun isEmpty() = getAll().isEmpty()

    /**
     * size() loads the collection afresh, so the count is the one at call time.
     */
    fun getInfo(): String {
        return """
         |Тип коллекции : Реляционная БД (PostgreSQL)
         |Тип элементов : ${HumanBeing::class.simpleName}
         |Дата инициал. : $initDate
         |Кол-во элемен.: ${size()}
         """.trimMargin()
    }

    /**
     * Inserts the coordinates row, the car row, then the human row referencing both, all in one
     * transaction; item.id is ignored because the database assigns it. It returns the new id, or
     * null when any insert throws. The exception is then logged, and Exposed rolls the transaction
     * back, so no orphan coordinates or car row stays.
     */
    fun write(item: HumanBeing): UUID? {
        var humanId: UUID? = null
        try {
            transaction {
                val coordinatesId = CoordinatesTable.insertAndGetId {
                    it[x] = item.coordinates.x
                    it[y] = item.coordinates.y
                }
                val carId = CarTable.insertAndGetId {
                    it[cool] = item.car.cool
                }
                val human = HumanBeingTable.insertAndGetId {
                    it[owner_id] = item.ownerId
                    it[name] = item.name
                    it[coordinates] = coordinatesId
                    it[creationDate] = item.creationDate
                    it[realHero] = item.realHero
                    it[hasToothpick] = item.hasToothpick
                    it[impactSpeed] = item.impactSpeed
                    it[soundtrackName] = item.soundtrackName
                    it[minutesOfWaiting] = item.minutesOfWaiting
                    it[car] = carId
                    it[weaponType] = item.weaponType
                }
                // Assigned inside the block and read after it; it stays null if the block throws
                // before this point.
                humanId = human.value
            }

        } catch (e: Exception) {
            logger.error(e) {
                "write failed. Here what's going on: \n $e \n "
            }
        }
         return humanId
    }

    /**
     * Returns false when no human row has this id. The owner is not checked here; the command
     * layer does that through getOwnById. Exceptions are not caught, so a failing statement
     * reaches the caller.
     */
    fun update(id: UUID, item: HumanBeing): Boolean {
        var allGood = false
        transaction {
            val check = HumanBeingTable.select(HumanBeingTable.id)
                .where {
                    HumanBeingTable.id eq id
                }
                .singleOrNull()
            if (check != null) {
                // Reads the coordinates and car ids so those rows are updated in place; the human
                // row's references stay unchanged.
                val refs = HumanBeingTable.select(HumanBeingTable.coordinates, HumanBeingTable.car).where { HumanBeingTable.id eq id }.single()

                CoordinatesTable.update (
                    { CoordinatesTable.id eq refs[HumanBeingTable.coordinates] }
                ) {
                    it[x] = item.coordinates.x
                    it[y] = item.coordinates.y
                }

                CarTable.update (
                    { CarTable.id eq refs[HumanBeingTable.car] }
                ) {
                    it[cool] = item.car.cool
                }


                HumanBeingTable.update(
                    { HumanBeingTable.id eq id }
                ) {
                    // ownerId and creationDate are written from item, so a caller that must keep
                    // them copies the stored values in first, as UpdateCommand does.
                    it[owner_id] = item.ownerId
                    it[name] = item.name
                    it[creationDate] = item.creationDate
                    it[realHero] = item.realHero
                    it[impactSpeed] = item.impactSpeed
                    it[soundtrackName] = item.soundtrackName
                    it[minutesOfWaiting] = item.minutesOfWaiting
                    it[hasToothpick] = item.hasToothpick
                    it[weaponType] = item.weaponType
                }

                allGood = true
            }
        }
        return allGood
    }

    /**
     * Deletes the human row first, then the coordinates and car rows it referenced, in one
     * transaction.
     */
    fun delete(id: UUID): Boolean {
        // Set to false when no row has the id or when any statement throws. Nothing is logged
        // then, and Exposed rolls the transaction back.
        var allGood = true
        try {
            transaction {
                val refs = HumanBeingTable.select(HumanBeingTable.coordinates, HumanBeingTable.car).where { HumanBeingTable.id eq id }.singleOrNull()
                if (refs != null) {
                    HumanBeingTable.deleteWhere {
                        HumanBeingTable.id eq id
                    }
                    CoordinatesTable.deleteWhere {
                        CoordinatesTable.id eq refs[HumanBeingTable.coordinates]
                    }
                    CarTable.deleteWhere {
                        CarTable.id eq refs[HumanBeingTable.car]
                    }
                } else {
                    allGood = false
                }
            }
        } catch (e: Exception) {
            allGood = false
        }
        return allGood
    }

    /**
     * Matches the exact username and password pair. On a match, a fresh token for the user id is
     * stored in that user's token column and returned as (token, userId); otherwise the result is
     * null.
     */
    fun login(username: String, password: String): Pair<String, String>? {
        var userId: String? = null
        transaction {

            val row = UserTable.select(UserTable.id).where {
                (UserTable.username eq username) and (UserTable.password eq password)
            }.singleOrNull()

            userId = row?.get(UserTable.id)?.toString()
        }

        // The lookup and the token write run in two separate transactions, with the token created
        // between them.
        val id = userId ?: return null

        val newToken = jwtManager.createJWT(60, id)

        transaction {
            UserTable.update({ UserTable.id eq UUID.fromString(id) }) {
                it[token] = newToken
            }
        }

        return Pair(newToken, id)
    }

    /**
     * Only an unused username is inserted; a taken name returns null before any token is made. The
     * name check and the insert share one transaction.
     */
    fun register(username: String, password: String): Pair<String, String>? {

        var userId: String? = null

        transaction {
            val check = UserTable.select(UserTable.username).where {
                UserTable.username eq username
            }.singleOrNull()

            if (check == null) {
                val user = UserTable.insertAndGetId {
                    it[UserTable.username] = username
                    it[UserTable.password] = password
                }

                // Kept as a String for createJWT and parsed back with UUID.fromString for the
                // token update.
                userId = user.value.toString()
            }
        }
        val id = userId ?: return null

        val newToken = jwtManager.createJWT(60, id)

        transaction {
            UserTable.update({ UserTable.id eq UUID.fromString(id) }) {
                it[token] = newToken
            }
        }
        return Pair(newToken, id)
    }

    /**
     * Удаляет все объекты, в которых поле owner_id
     * совпадает с указанным.
     */
    fun deleteByOwner(ownerId: UUID): Int {
        // Returns the number of human rows deleted; an owner with none gives 0.
        var deletedCount = 0
        transaction {
            // The coordinates and car ids are collected before the human rows go, because
            // afterwards no row refers to them.
            val humanRows = HumanBeingTable.select(HumanBeingTable.id, HumanBeingTable.coordinates, HumanBeingTable.car)
                .where { HumanBeingTable.owner_id eq ownerId }.toList()

            val coordIds = humanRows.map { it[HumanBeingTable.coordinates] }
            val carIds = humanRows.map { it[HumanBeingTable.car] }

            // With no owned rows the count is 0, and the inList deletes below match nothing.
            deletedCount = HumanBeingTable.deleteWhere {
                HumanBeingTable.owner_id eq ownerId
            }

            CoordinatesTable.deleteWhere {
                CoordinatesTable.id inList coordIds
            }

            CarTable.deleteWhere {
                CarTable.id inList carIds
            }
        }
        return deletedCount
    }

    /**
     * Combines a human row with its coordinates and car rows; the !! assertions throw
     * NullPointerException if x, y or cool is null.
     */
    private fun toHumanBeing(human: ResultRow, cord: ResultRow, car: ResultRow): HumanBeing {
        return HumanBeing(
            id = human[HumanBeingTable.id].value,
            name = human[HumanBeingTable.name],
            ownerId = human[HumanBeingTable.owner_id].value,
            coordinates = Coordinates(
                x = cord[CoordinatesTable.x]!!,
                y = cord[CoordinatesTable.y]!!
            ),
            car = Car(
                cool = car[CarTable.cool]!!
            ),
            creationDate = human[HumanBeingTable.creationDate],
            realHero = human[HumanBeingTable.realHero],
            hasToothpick = human[HumanBeingTable.hasToothpick],
            impactSpeed = human[HumanBeingTable.impactSpeed],
            soundtrackName = human[HumanBeingTable.soundtrackName],
            minutesOfWaiting = human[HumanBeingTable.minutesOfWaiting],
            weaponType = human[HumanBeingTable.weaponType]
        )
    }
}
