package database

import auth.JWTManager
import database.tables.CarTable
import database.tables.CoordinatesTable
import database.tables.HumanBeingTable
import database.tables.UserTable
import models.HumanBeing
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.eqEntityIDValue
import org.jetbrains.exposed.v1.core.inList
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insertAndGetId
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import java.time.LocalDate
import java.util.UUID

class Repository(
    private val jwtManager: JWTManager
) {
    val initDate: LocalDate = LocalDate.now()

    fun getAll(): List<HumanBeing> = transaction {
        val beings = mutableListOf<HumanBeing>()
        HumanBeingTable.selectAll().forEach { human ->
            logger.trace { "getAll. $human" }
            val cord = CoordinatesTable.select(CoordinatesTable.x, CoordinatesTable.y)
                .where { CoordinatesTable.id eq human[HumanBeingTable.coordinates]}
                .single()
            val car = CarTable.select(CarTable.cool)
                .where { CarTable.id eq human[HumanBeingTable.car]}
                .single()
            beings.add(toHumanBeing(human, cord, car))
        }
        beings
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
    fun getMax(): HumanBeing? = getAll().maxOrNull()

    /**
     * Возвращает минимальный элемент в коллекции.
     * Если коллекция пуста, возвращает null.
     */
    fun getMin(): HumanBeing? = getAll().minOrNull()

    /**
     * Возвращает сумму минут ожидания всех элементов в коллекции.
     * Если коллекция пуста, возвращает 0.
     */
    fun sumOfMinutesOfWaiting(): Double = getAll().sumOf{ it.minutesOfWaiting.toDouble() }

    /**
     * Возвращает элемент с минимальным именем.
     * Если коллекция пуста, возвращает null.
     */
    fun minByName(): HumanBeing? = getAll().minByOrNull { it.name }

    /**
     * Возвращает значения minutesOfWaiting всех элементов,
     * отсортированные по убыванию.
     */
    fun getMinutesOfWaitingDescending(): List<Float> =
        getAll().map { it.minutesOfWaiting }.sortedDescending()

    /** Возвращает количество элементов */
    fun size(): Int = getAll().size

    /** Проверяет, пуста ли коллекция */
    fun isEmpty(): Boolean = getAll().isEmpty()

    fun getInfo(): String = """
         |Тип коллекции : Реляционная БД (PostgreSQL)
         |Тип элементов : ${HumanBeing::class.simpleName}
         |Дата инициал. : $initDate
         |Кол-во элемен.: ${size()}
         """.trimMargin()

    fun write(item: HumanBeing): UUID? {
        var humanId: UUID? = null
        try {
            transaction {
                val cords = CoordinatesTable.insertAndGetId {
                    it[x] = item.coordinates.x
                    it[y] = item.coordinates.y
                }
                val cars = CarTable.insertAndGetId {
                    it[cool] = item.car.cool
                }
                humanId = HumanBeingTable.insertAndGetId {
                    it[owner_id] = item.ownerId
                    it[name] = item.name
                    it[coordinates] = cords
                    it[creationDate] = item.creationDate
                    it[realHero] = item.realHero
                    it[hasToothpick] = item.hasToothpick
                    it[impactSpeed] = item.impactSpeed
                    it[soundtrackName] = item.soundtrackName
                    it[minutesOfWaiting] = item.minutesOfWaiting
                    it[car] = cars
                    it[weaponType] = item.weaponType
                }.value
            }
        } catch (e: Exception) { logger.error(e) { "write failed. Here what's going on: \n $e \n " }}
        return humanId
    }

    fun update(id: UUID, item: HumanBeing): Boolean {

        var allGood = false
        transaction {
            val check = HumanBeingTable.select(HumanBeingTable.id)
                .where { HumanBeingTable.id eqEntityIDValue id }
                .singleOrNull()
            if (check != null) {
                val refs = HumanBeingTable.select(HumanBeingTable.coordinates, HumanBeingTable.car)
                    .where { HumanBeingTable.id eqEntityIDValue id }
                    .single()
                CoordinatesTable.update ({ CoordinatesTable.id eq refs[HumanBeingTable.coordinates] }) {
                    it[x] = item.coordinates.x
                    it[y] = item.coordinates.y
                }
                CarTable.update ({ CarTable.id eq refs[HumanBeingTable.car] }) {
                    it[cool] = item.car.cool
                }
                HumanBeingTable.update ({ HumanBeingTable.id eqEntityIDValue id }) {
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

    fun delete(id: UUID): Boolean {
        var allGood = true

        try {

        transaction {
            val refs = HumanBeingTable.select(HumanBeingTable.coordinates, HumanBeingTable.car)
                .where { HumanBeingTable.id eqEntityIDValue id }
                .singleOrNull()

            if (refs != null) {

                HumanBeingTable.deleteWhere { HumanBeingTable.id eqEntityIDValue id }
                CoordinatesTable.deleteWhere { CoordinatesTable.id eq refs[HumanBeingTable.coordinates] }
                CarTable.deleteWhere { CarTable.id eq refs[HumanBeingTable.car] }
            } else allGood = false
        }
        } catch (_: Exception) { allGood = false }
        return allGood
    }

    fun login(username: String, password: String): Pair<String, String>? {
        var id: String? = null
        transaction {
            val row = UserTable.select(UserTable.id)
                .where { (UserTable.username eq username) and (UserTable.password eq password) }
                .singleOrNull()
            id = row?.get(UserTable.id)?.toString()
        }
        val userId = id ?: return null

        val newToken = jwtManager.createJWT(60, userId)
        transaction {
            UserTable.update ({ UserTable.id eqEntityIDValue UUID.fromString(userId) }) {
                it[token] = newToken
            }
        }
        return Pair(newToken, userId)
     }

    fun register(username: String, password: String): Pair<String, String>? {
        var id: String? = null
        transaction {
            val check = UserTable.select(UserTable.username)
                .where { UserTable.username eq username }
                .singleOrNull()
            if (check == null) id = UserTable.insertAndGetId {
                it[UserTable.username] = username
                it[UserTable.password] = password
            }.value.toString()
        }
        val userId = id ?: return null

        val newToken = jwtManager.createJWT(60, userId)
        transaction {
            UserTable.update ({ UserTable.id eqEntityIDValue UUID.fromString(userId) }) {
                it[token] = newToken
            }
        }
        return Pair(newToken, userId)
    }

    /**
     * Удаляет все объекты, в которых поле owner_id
     * совпадает с указанным.
     */
    fun deleteByOwner(ownerId: UUID): Int {
        var deletedCount = 0
        transaction {
            val humanIds = HumanBeingTable.select(
                HumanBeingTable.id,
                HumanBeingTable.coordinates,
                HumanBeingTable.car
            ).where { HumanBeingTable.owner_id eqEntityIDValue ownerId }.toList()

            val coordIds = humanIds.map { it[HumanBeingTable.coordinates] }
            val carIds = humanIds.map { it[HumanBeingTable.car] }

            deletedCount = HumanBeingTable.deleteWhere {
                HumanBeingTable.owner_id eqEntityIDValue ownerId
            }

            CoordinatesTable.deleteWhere { CoordinatesTable.id inList coordIds }
            CarTable.deleteWhere { CarTable.id inList carIds }
        }
        return deletedCount
    }


    private fun toHumanBeing(
        human: ResultRow,
        cord: ResultRow,
        car: ResultRow
    ): HumanBeing {
        return models.HumanBeing(
            id = human[HumanBeingTable.id].value,
            ownerId = human[HumanBeingTable.owner_id].value,
            name = human[HumanBeingTable.name],
            coordinates = models.Coordinates(cord[CoordinatesTable.x]!!, cord[CoordinatesTable.y]!!),
            creationDate = human[HumanBeingTable.creationDate],
            realHero = human[HumanBeingTable.realHero],
            hasToothpick = human[HumanBeingTable.hasToothpick],
            impactSpeed = human[HumanBeingTable.impactSpeed],
            soundtrackName = human[HumanBeingTable.soundtrackName],
            minutesOfWaiting = human[HumanBeingTable.minutesOfWaiting],
            weaponType = human[HumanBeingTable.weaponType],
            car = models.Car(car[CarTable.cool]!!)
        )
    }

}
