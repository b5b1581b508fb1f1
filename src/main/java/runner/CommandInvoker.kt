package runner

import auth.JWTManager
import commands.Command
import commands.CommandType
import models.HumanBeing
import network.Response

/**
 * Holds the registered commands by name and runs them for the user that the token names,
 * keeping each user's history of executed command names.
 */
class CommandInvoker(private val jwtManager: JWTManager) {
    private val commands = linkedMapOf<String, Command>()
    private val history = mutableMapOf<String, MutableList<String>>()

    fun register(command: Command) {
        commands[command.name] = command
    }

    fun getCommands(): Map<String, Command> = commands

    /**
     * A missing or invalid token, an unknown name, or a MODEL command without a HumanBeing is
     * refused and the command is not run.
     */
    fun execute(name: String, args: List<String>, humanBeing: HumanBeing?, token: String?): Response {
        val userId = token?.let { jwtManager.getUserId(it) }
            ?: return Response(false, "[Ошибка] Нужна авторизация: токен отсутствует или недействителен.")
        val command = commands[name] ?: return Response(false, "[Ошибка] Неизвестная команда: $name")
        if (command.type == CommandType.MODEL && humanBeing == null)
            return Response(false, "[Ошибка] Команде $name нужен объект HumanBeing.")
        val response = command.execute(args, humanBeing, userId)
        synchronized(history) { history.getOrPut(userId) { mutableListOf() }.add(name) }
        return response
    }

    /**
     * The last count command names that the user executed, oldest first.
     */
    fun getHistory(userId: String, count: Int): List<String> =
        synchronized(history) { history[userId].orEmpty().takeLast(count) }
}
