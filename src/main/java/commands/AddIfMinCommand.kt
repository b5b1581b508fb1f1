package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response

/**
 * Adds as add does, if the element is less than the collection's least; an empty collection
 * adds it.
 */
@Serializable
class AddIfMinCommand(@Contextual private val repository: Repository) : Command {
    override val name = "add_if_min"
    override val description = "добавить новый элемент, если он меньше наименьшего элемента коллекции"
    override val args = listOf(CommandArgType.NONE)
    override val type = CommandType.MODEL

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        val min = repository.getMin()
        if (humanBeing != null && min != null && humanBeing >= min)
            return Response(true, "Элемент не добавлен: он не меньше наименьшего.")
        return AddCommand(repository).execute(args, humanBeing, userId)
    }
}
