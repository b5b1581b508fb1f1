/*
 * Boots the server: .env values are loaded, the port is chosen, the database is started, and one
 * JWTManager is shared by the Repository and the CommandInvoker. The filled invoker and the
 * repository go to NetworkManager, which is started last on the main thread; a shutdown hook stops
 * it, and a daemon console thread watches standard input for exit.
 */
import auth.JWTManager
import commands.AddCommand
import commands.AddIfMaxCommand
import commands.AddIfMinCommand
import commands.ClearCommand
import commands.Command
import commands.HistoryCommand
import commands.InfoCommand
import commands.MinByNameCommand
import commands.PrintDescendingMinutesCommand
import commands.RemoveByIdCommand
import commands.ShowCommand
import commands.SumOfMinutesCommand
import commands.SyncCommand
import commands.UpdateCommand
import database.DatabaseManager
import database.Repository
import io.github.cdimascio.dotenv.Dotenv
import mu.KotlinLogging
import network.NetworkManager
import runner.CommandInvoker
import java.util.Scanner
import kotlin.system.exitProcess

private val logger = KotlinLogging.logger {}

fun main(args: Array<String>) {
    System.setProperty("slf4j.internal.verbosity", "WARN")
    // Must come before JWTManager is built: .env values become system properties, which JWTManager
    // reads for JWT_SECRET when the environment lacks it; a missing .env file is ignored.
    loadDotEnv()
    // The port comes from the first argument. A non-numeric value makes toInt throw and stops
    // startup, and with no arguments port 8080 is used.
    val port = if (args.isNotEmpty()) args[0].toInt() else 8080
    logger.info { "[startup] Starting server on port $port with ${args.size} args" }

    val jwtManager = JWTManager()

    val database = DatabaseManager()
    database.start()

    val repository = Repository(jwtManager)
    val invoker = CommandInvoker(jwtManager)
    registerServerCommands(invoker, repository)

    val server = NetworkManager(port, invoker, repository)

    // exitProcess from the console also runs this hook, so both ways out stop the server.
    Runtime.getRuntime().addShutdownHook(Thread {
        logger.info { "Exit..." }
        server.stop()
    })

    // Input is trimmed and lowercased, so " EXIT " also quits; other lines repeat the hint. As a
    // daemon, this thread never keeps the JVM alive.
    val consoleThread = Thread {
        val scanner = Scanner(System.`in`)
        logger.info { "[Server-console] Server-side commands: exit"  }

        while (scanner.hasNextLine()) {
            val line = scanner.nextLine().trim().lowercase()
            when (line) {
                "exit" -> {
                    logger.info { "[Server-console] Shutting down..."  }
                    exitProcess(0)
                }

                else -> logger.info { "[Server-console] Server-side commands: exit"  }
            }
        }
    }.apply { isDaemon = true }
    consoleThread.start()

    // Called only after the shutdown hook and the console thread exist.
    server.start()
}

private fun loadDotEnv() {
    Dotenv.configure()
        .systemProperties()
        .ignoreIfMissing()
        .load()
}

/**
 * HistoryCommand and SyncCommand receive the invoker itself instead of the repository.
 */
fun registerServerCommands(invoker: CommandInvoker, repository: Repository) {
    val serverCommands: List<Command> = listOf(
        InfoCommand(repository),
        ShowCommand(repository),
        AddCommand(repository),
        UpdateCommand(repository),
        RemoveByIdCommand(repository),
        ClearCommand(repository),
        AddIfMaxCommand(repository),
        AddIfMinCommand(repository),
        HistoryCommand(invoker),
        SyncCommand(invoker),
        SumOfMinutesCommand(repository),
        MinByNameCommand(repository),
        PrintDescendingMinutesCommand(repository)
    )
    serverCommands.forEach { invoker.register(it) }
    logger.info { " [startup] Registered commands: ${ invoker.getCommands().keys }" }
}
