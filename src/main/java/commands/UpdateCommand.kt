package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response
import java.util.UUID

/**
 * Replaces the user's own element; its id, owner and creation date stay.
 */
@Serializable
class UpdateCommand(@Contextual private val repository: Repository) : Command {
    override val name = "update"
    override val description = "обновить значение элемента коллекции, id которого равен заданному"
    override val args = listOf(CommandArgType.STRING)
    override val type = CommandType.MODEL

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        if (humanBeing == null)
            return Response(false, "[Ошибка] Объект HumanBeing не передан.")
        val old = repository.getOwnById(args, userId) ?: return notOwnElement
        val updated = humanBeing.copy(id = old.id, ownerId = old.ownerId, creationDate = old.creationDate)
        return if (repository.update(old.id!!, updated))
            Response(true, "Элемент обновлён: ${updated.name} [${old.id}]")
        else
            Response(false, "Не удалось обновить элемент")
    }
}

internal val notOwnElement = Response(false, "[Ошибка] У вас нет элемента с таким id.")

/**
 * The user's own element whose id is the first argument, or null when the id is missing,
 * malformed, unknown or names another user's element.
 */
internal fun Repository.getOwnById(args: List<String>, userId: String): HumanBeing? {
    val id = args.firstOrNull()?.let { runCatching { UUID.fromString(it) }.getOrNull() } ?: return null
    return getById(id)?.takeIf { it.ownerId.toString() == userId }
}
