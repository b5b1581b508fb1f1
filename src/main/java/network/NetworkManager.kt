package network

import database.Repository
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.serialization.json.Json
import runner.CommandInvoker
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

private val logger = KotlinLogging.logger {}

/**
 * Serves clients over TCP: each client gets its own thread and may send many requests over one
 * connection, one JSON line each, and gets one JSON Response line for each.
 */
class NetworkManager(
    private val port: Int,
    private val invoker: CommandInvoker,
    private val repository: Repository
) {
    private val serverSocket = ServerSocket(port)

    /**
     * Accepts clients until stop closes the socket.
     */
    fun start() {
        logger.info { "[network] Listening on port $port" }
        while (!serverSocket.isClosed) {
            val client = try {
                serverSocket.accept()
            } catch (e: Exception) {
                break
            }
            thread { serve(client) }
        }
    }

    fun stop() {
        serverSocket.close()
    }

    private fun serve(client: Socket) = client.use {
        logger.info { "[network] Client connected: ${client.remoteSocketAddress}" }
        val reader = client.getInputStream().bufferedReader()
        val writer = client.getOutputStream().bufferedWriter()
        reader.lineSequence().forEach { line ->
            // A malformed line or a failing command is answered with an error and the client is
            // served on.
            val response = try {
                handle(Json.decodeFromString<Request>(line))
            } catch (e: Exception) {
                Response(false, "[Ошибка] Некорректный запрос: ${e.message}")
            }
            writer.write(Json.encodeToString(response))
            writer.newLine()
            writer.flush()
        }
        logger.info { "[network] Client disconnected: ${client.remoteSocketAddress}" }
    }

    /**
     * login and register answer with "token userId" in the message; other commands go to the
     * invoker with the token.
     */
    private fun handle(request: Request): Response {
        val auth = when (request.command) {
            "login" -> repository::login
            "register" -> repository::register
            else -> return invoker.execute(request.command, request.args, request.humanBeing, request.token)
        }
        if (request.args.size < 2) return Response(false, "[Ошибка] Нужны имя пользователя и пароль.")
        val (token, userId) = auth(request.args[0], request.args[1])
            ?: return Response(
                false,
                if (request.command == "login") "Неверное имя пользователя или пароль." else "Пользователь уже существует."
            )
        return Response(true, "$token $userId")
    }
}
