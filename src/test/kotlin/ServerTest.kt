/*
 * Drives the server end to end. Some checks send JSON lines over a real socket to NetworkManager,
 * and others call CommandInvoker.execute directly. Results are read back through the shared
 * repository. One server, started once, serves every test, and the users are registered straight
 * through the repository.
 */
import auth.JWTManager
import database.DatabaseManager
import database.Repository
import database.tables.CarTable
import database.tables.CoordinatesTable
import database.tables.HumanBeingTable
import database.tables.UserTable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import models.Car
import models.Coordinates
import models.HumanBeing
import models.WeaponType
import network.NetworkManager
import network.Request
import network.Response
import org.jetbrains.exposed.v1.jdbc.deleteAll
import org.jetbrains.exposed.v1.jdbc.transactions.transaction
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import runner.CommandInvoker
import java.net.ServerSocket
import java.net.Socket
import java.time.LocalDate
import java.util.UUID
import kotlin.concurrent.thread

/**
 * Runs the server as Main joins it, against the PostgreSQL database that DB_URL, DB_USER and
 * DB_PASS name; every test starts from empty tables.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerTest {
    /**
     * Binding port 0 lets the system choose a free port, and the socket is closed at once so that
     * NetworkManager can bind that same port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    /**
     * One JWTManager is shared by the repository, the invoker and the assertions, so a token that
     * register or login issues is accepted by the invoker and decodes here to the same user id.
     */
    private val jwtManager = JWTManager()
    private val repository = Repository(jwtManager)
    private val invoker = CommandInvoker(jwtManager)
    private lateinit var server: NetworkManager

    @BeforeAll
    fun startServer() {
        DatabaseManager().start()
        registerServerCommands(invoker, repository)
        server = NetworkManager(port, invoker, repository)
        // start blocks in its accept loop, so it runs on a daemon thread that does not keep the
        // test JVM alive.
        thread(isDaemon = true) { server.start() }
    }

    @AfterAll
    fun stopServer() = server.stop()

    @BeforeEach
    fun clearTables() {
        // All four tables are cleared in one transaction, so no test can rely on another test's
        // users or elements.
        transaction {
            HumanBeingTable.deleteAll()
            CoordinatesTable.deleteAll()
            CarTable.deleteAll()
            UserTable.deleteAll()
        }
    }

    /** Sends each request on one connection and reads the answer to each. */
    private fun exchange(vararg lines: String): List<Response> = Socket("localhost", port).use { socket ->
        val writer = socket.getOutputStream().bufferedWriter()
        val reader = socket.getInputStream().bufferedReader()
        lines.map {
            // Each line is flushed before its answer is read, so the answers pair with the
            // requests in order.
            writer.write(it + "\n")
            writer.flush()
            Json.decodeFromString<Response>(reader.readLine())
        }
    }

    /**
     * Encodes a Request as a client would send it; token and humanBeing default to none.
     */
    private fun request(command: String, vararg args: String, token: String? = null, humanBeing: HumanBeing? = null) =
        Json.encodeToString(Request(command, args.toList(), humanBeing, token))

    /** Registers a user; returns its token and id. */
    private fun user(name: String) = repository.register(name, "secret")!!

    /**
     * Only name, minutes and owner vary; the owner is random unless given, because add stores the
     * caller as owner, as the socket add test checks.
     */
    private fun being(name: String, minutes: Float, ownerId: String = UUID.randomUUID().toString()) = HumanBeing(
        name = name, ownerId = UUID.fromString(ownerId), coordinates = Coordinates(1, 2),
        creationDate = LocalDate.of(2026, 1, 1), realHero = true, hasToothpick = false, impactSpeed = 1.5,
        soundtrackName = "song", minutesOfWaiting = minutes, car = Car(true), weaponType = WeaponType.BAT
    )

    /**
     * Skips the socket and JSON but still passes through the token check, the MODEL check and the
     * history record.
     */
    private fun run(token: String, command: String, vararg args: String, humanBeing: HumanBeing? = null) =
        invoker.execute(command, args.toList(), humanBeing, token)

    /** Adds through the add command; returns the new element's id. */
    private fun add(token: String, name: String, minutes: Float) =
        run(token, "add", humanBeing = being(name, minutes)).message.substringAfterLast('[').removeSuffix("]")

    @Test
    fun `register and login answer with a token, wrong password, taken name and missing args are refused`() {
        // All five requests share one connection, so the refusals also show that the connection
        // stays usable; five is the most a List destructuring can take, through component1 to
        // component5.
        val (registered, taken, loggedIn, wrong, noArgs) = exchange(
            request("register", "alice", "pw"),
            request("register", "alice", "other"),
            request("login", "alice", "pw"),
            request("login", "alice", "bad"),
            request("login", "alice")
        )
        assertTrue(registered.success)
        assertFalse(taken.success)
        assertTrue(loggedIn.success)
        assertFalse(wrong.success)
        assertFalse(noArgs.success)
        // A successful answer's message is "token userId", split on its single space.
        val (token, userId) = loggedIn.message.split(" ")
        assertEquals(userId, jwtManager.getUserId(token))
        assertTrue(exchange(request("info", token = token)).single().success)
    }

    @Test
    fun `malformed, unauthorised, unknown and model-less requests are refused and the server keeps serving`() {
        val (token) = user("bob")
        // In order: the unparseable line fails in NetworkManager's decode, the two info requests
        // are refused for their token, the unknown name fails the command lookup, and add without
        // a HumanBeing fails the MODEL check; the final info shows the server kept serving.
        val answers = exchange(
            "{not json",
            request("info"),
            request("info", token = "bad.token.value"),
            request("no_such_command", token = token),
            request("add", token = token),
            request("info", token = token)
        )
        assertEquals(listOf(false, false, false, false, false, true), answers.map { it.success })
        assertTrue(repository.isEmpty())
    }

    @Test
    fun `add over the socket stores the element under the caller and show lists it`() {
        val (token, userId) = user("carol")
        val added = exchange(request("add", token = token, humanBeing = being("Neo", 5f))).single()
        assertTrue(added.success, added.message)
        val stored = repository.getAll().single()
        assertEquals(UUID.fromString(userId), stored.ownerId)
        // Apart from its id, the stored element equals the one that was sent, with the caller as
        // owner, so every field survives the JSON and database round trip.
        assertEquals(being("Neo", 5f, userId).copy(id = stored.id), stored)
        assertEquals(stored.toString(), run(token, "show").message)
    }

    @Test
    fun `info counts the elements`() {
        val (token) = user("dave")
        add(token, "A", 1f)
        add(token, "B", 2f)
        assertTrue(run(token, "info").message.contains("Кол-во элемен.: 2"))
    }

    @Test
    fun `update replaces only the caller's own element and keeps its id, owner and date`() {
        val (token, userId) = user("erin")
        val (otherToken) = user("frank")
        val id = add(token, "Old", 1f)
        // The 2000-01-01 date differs from the stored 2026-01-01, so the assertion below shows
        // that update keeps the old date.
        val newer = being("New", 9f).copy(creationDate = LocalDate.of(2000, 1, 1))
        assertTrue(run(token, "update", id, humanBeing = newer).success)
        assertEquals(newer.copy(id = UUID.fromString(id), ownerId = UUID.fromString(userId), creationDate = LocalDate.of(2026, 1, 1)),
            repository.getById(UUID.fromString(id)))
        // Another user's element, a malformed id and an unknown id are each refused through
        // getOwnById, and the final name check shows that none of them changed the element.
        assertFalse(run(otherToken, "update", id, humanBeing = being("Stolen", 1f)).success)
        assertFalse(run(token, "update", "not-an-id", humanBeing = newer).success)
        assertFalse(run(token, "update", UUID.randomUUID().toString(), humanBeing = newer).success)
        assertEquals("New", repository.getById(UUID.fromString(id))!!.name)
    }

    @Test
    fun `remove_by_id deletes only the caller's own element`() {
        val (token) = user("gina")
        val (otherToken) = user("hank")
        val id = add(token, "A", 1f)
        assertFalse(run(otherToken, "remove_by_id", id).success)
        // "42" is not a UUID, so it is refused before any lookup.
        assertFalse(run(token, "remove_by_id", "42").success)
        assertTrue(run(token, "remove_by_id", id).success)
        assertTrue(repository.isEmpty())
        // After the deletion the id is unknown, so the same request is now refused.
        assertFalse(run(token, "remove_by_id", id).success)
    }

    @Test
    fun `clear deletes only the caller's elements`() {
        val (token) = user("ivan")
        val (otherToken) = user("jane")
        add(token, "Mine", 1f)
        add(otherToken, "Theirs", 2f)
        assertEquals("Удалено объектов: 1.", run(token, "clear").message)
        assertEquals(listOf("Theirs"), repository.getAll().map { it.name })
    }

    @Test
    fun `add_if_max adds into an empty collection and then only above the greatest`() {
        val (token) = user("kate")
        // Trace: First (5) goes into the empty collection; Smaller (3) is refused since 3 <= 5,
        // and an equal value would be refused as well; Greater (7) is added. The names are sorted
        // so the check does not depend on getAll's order.
        run(token, "add_if_max", humanBeing = being("First", 5f))
        run(token, "add_if_max", humanBeing = being("Smaller", 3f))
        run(token, "add_if_max", humanBeing = being("Greater", 7f))
        assertEquals(listOf("First", "Greater"), repository.getAll().map { it.name }.sorted())
    }

    @Test
    fun `add_if_min adds into an empty collection and then only below the least`() {
        val (token) = user("liam")
        // Mirrored trace: First (5) is added, Greater (7) is refused since 7 >= 5, and Smaller (3)
        // is added.
        run(token, "add_if_min", humanBeing = being("First", 5f))
        run(token, "add_if_min", humanBeing = being("Greater", 7f))
        run(token, "add_if_min", humanBeing = being("Smaller", 3f))
        assertEquals(listOf("First", "Smaller"), repository.getAll().map { it.name }.sorted())
    }

    @Test
    fun `history lists the caller's own executed commands`() {
        val (token) = user("mia")
        val (otherToken) = user("ned")
        // A name is recorded only after its command has run, so the first history call sees an
        // empty list.
        assertEquals("История пуста.", run(token, "history").message)
        run(token, "info")
        run(otherToken, "show")
        // The earlier history call and info belong to mia; ned's show is kept under ned and does
        // not appear.
        assertEquals("history\ninfo", run(token, "history").message)
    }

    @Test
    fun `sync describes every registered command`() {
        val (token) = user("olga")
        val commands = Json.parseToJsonElement(run(token, "sync").message).jsonArray.map { it.jsonObject }
        // The invoker keeps its commands in a LinkedHashMap, so sync lists them in registration
        // order, the same order that getCommands gives here.
        assertEquals(invoker.getCommands().keys.toList(), commands.map { it["name"]!!.jsonPrimitive.content })
        val update = commands.single { it["name"]!!.jsonPrimitive.content == "update" }
        assertEquals("MODEL", update["type"]!!.jsonPrimitive.content)
        assertEquals("[\"STRING\"]", update["args"].toString())
    }

    @Test
    fun `aggregate commands say so on an empty collection`() {
        val (token) = user("pete")
        listOf("sum_of_minutes_of_waiting", "min_by_name", "print_field_descending_minutes_of_waiting").forEach {
            // Each aggregate command answers an empty collection with success and not with an
            // error.
            assertEquals(Response(true, "Коллекция пуста."), run(token, it))
        }
    }

    @Test
    fun `sum_of_minutes_of_waiting adds every element's minutes`() {
        val (token) = user("quinn")
        add(token, "A", 1.5f)
        add(token, "B", 2f)
        assertEquals("Сумма minutesOfWaiting: 3.5", run(token, "sum_of_minutes_of_waiting").message)
    }

    @Test
    fun `min_by_name shows the element with the least name`() {
        val (token) = user("rita")
        add(token, "Zed", 1f)
        add(token, "Abe", 2f)
        assertEquals(repository.getAll().single { it.name == "Abe" }.toString(), run(token, "min_by_name").message)
    }

    @Test
    fun `print_field_descending_minutes_of_waiting lists the minutes from greatest`() {
        val (token) = user("sam")
        add(token, "A", 2f)
        add(token, "B", 7f)
        add(token, "C", 4f)
        // Minutes 2, 7 and 4 come back as 7.0, 4.0 and 2.0, one per line.
        assertEquals("7.0\n4.0\n2.0", run(token, "print_field_descending_minutes_of_waiting").message)
    }
}
