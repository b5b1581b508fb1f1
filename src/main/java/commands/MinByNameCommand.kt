/*
 * Shows the element the repository picks as least by name, as its toString text, or a notice when
 * the collection is empty.
 */
package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response

@Serializable
class MinByNameCommand(@Contextual private val repository: Repository) : Command {
    override val name = "min_by_name"
    override val description = "вывести любой объект из коллекции, значение поля name которого является минимальным"
    override val args = listOf(CommandArgType.NONE)
    override val type = CommandType.SIMPLE

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        // A null from minByName is answered as an empty collection, still with success true.
        val min = repository.minByName() ?: return Response(true, "Коллекция пуста.")
        return Response(true, min.toString())
    }
}
