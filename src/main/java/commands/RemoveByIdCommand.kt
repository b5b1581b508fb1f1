/*
 * Deletes one element by the id in the first argument, but only when the caller owns it:
 * getOwnById parses the id and checks the owner, and the repository deletes.
 */
package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response

@Serializable
class RemoveByIdCommand(@Contextual private val repository: Repository) : Command {
    override val name = "remove_by_id"
    override val description = "удалить элемент из коллекции по его id"
    override val args = listOf(CommandArgType.STRING)
    override val type = CommandType.SIMPLE

    /**
     * Only the user's own element is deleted.
     */
    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        // A missing, malformed or unknown id and another user's element all get the same
        // notOwnElement refusal.
        val old = repository.getOwnById(args, userId) ?: return notOwnElement
        return if (repository.delete(old.id!!))
            Response(true, "Элемент удалён: ${old.name} [${old.id}]")
        else
            Response(false, "Не удалось удалить элемент")
    }
}
