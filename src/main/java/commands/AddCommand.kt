/*
 * Stores a client-sent HumanBeing under the caller's ownership: the object is copied with ownerId
 * taken from userId, written through the repository, and the returned id is reported.
 */
package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response
import java.util.UUID

/**
 * Команда для добавления нового Human Being
 */
@Serializable
class AddCommand(
    @Contextual private val repository: Repository,
    override val name: String = "add",
    override val description: String = "добавить новый элемент в коллекцию",
    override val args: List<CommandArgType> = listOf(CommandArgType.NONE),
    override val type: CommandType = CommandType.MODEL
) : Command {
    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        if (humanBeing == null)
            return Response(false, "[Ошибка] Объект HumanBeing не передан.")

        // The client's ownerId is replaced; a userId that is not a UUID makes fromString throw.
        val securedHumanBeing = humanBeing.copy(ownerId = UUID.fromString(userId))

        val id = repository.write(securedHumanBeing)
        // id is assigned even when null, before the failure check.
        securedHumanBeing.id = id

        return if (id == null) {
            Response(false, "Не удалось добавить элемент")
        } else
            Response(true, "Элемент добавлен: ${securedHumanBeing.name} [$id]")
    }
}
