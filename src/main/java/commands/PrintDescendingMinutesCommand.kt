/*
 * Lists the minutesOfWaiting values that the repository returns in descending order, one per line,
 * or a notice when there are none.
 */
package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response

@Serializable
class PrintDescendingMinutesCommand(@Contextual private val repository: Repository) : Command {
    override val name = "print_field_descending_minutes_of_waiting"
    override val description = "вывести значения поля minutesOfWaiting всех элементов в порядке убывания"
    override val args = listOf(CommandArgType.NONE)
    override val type = CommandType.SIMPLE

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        val values = repository.getMinutesOfWaitingDescending()
        // No values is answered as an empty collection, with success true rather than an error.
        if (values.isEmpty()) return Response(true, "Коллекция пуста.")
        return Response(true, values.joinToString("\n"))
    }
}
