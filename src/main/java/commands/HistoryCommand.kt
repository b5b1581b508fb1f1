/*
 * Answers with the names of the last commands the invoker recorded for this user, one per line, or
 * with a notice when there are none.
 */
package commands

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response
import runner.CommandInvoker

@Serializable
class HistoryCommand(@Contextual private val invoker: CommandInvoker) : Command {
    override val name = "history"
    override val description = "вывести последние 13 команд (без их аргументов)"
    override val args = listOf(CommandArgType.NONE)
    override val type = CommandType.SIMPLE

    /**
     * Shows only this user's commands.
     */
    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        // A name is recorded only after its command has run, so this call is not yet in the list;
        // at most 13 names come back, oldest first.
        val names = invoker.getHistory(userId, 13)
        return if (names.isEmpty())
            Response(true, "История пуста.")
        else
            Response(true, names.joinToString("\n"))
    }
}
