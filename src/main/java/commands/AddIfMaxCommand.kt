package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response

/**
 * Adds as add does, if the element is greater than the collection's greatest; an empty
 * collection adds it.
 */
@Serializable
class AddIfMaxCommand(@Contextual private val repository: Repository) : Command {
    override val name = "add_if_max"
    override val description = "добавить новый элемент, если он больше наибольшего элемента коллекции"
    override val args = listOf(CommandArgType.NONE)
    override val type = CommandType.MODEL

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        val max = repository.getMax()
        if (humanBeing != null && max != null && humanBeing <= max)
            return Response(true, "Элемент не добавлен: он не больше наибольшего.")
        return AddCommand(repository).execute(args, humanBeing, userId)
    }
}
