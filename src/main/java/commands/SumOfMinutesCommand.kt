/*
 * Answers with the sum of every element's minutesOfWaiting, or a notice when the collection is
 * empty.
 */
package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response

@Serializable
class SumOfMinutesCommand(@Contextual private val repository: Repository) : Command {
    override val name = "sum_of_minutes_of_waiting"
    override val description = "вывести сумму значений поля minutesOfWaiting для всех элементов коллекции"
    override val args = listOf(CommandArgType.NONE)
    override val type = CommandType.SIMPLE

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        // The emptiness check comes first, so an empty collection reads as a notice and not as a
        // sum; the tests expect 1.5 and 2 to give "Сумма minutesOfWaiting: 3.5".
        if (repository.isEmpty()) return Response(true, "Коллекция пуста.")
        return Response(true, "Сумма minutesOfWaiting: ${repository.sumOfMinutesOfWaiting()}")
    }
}
