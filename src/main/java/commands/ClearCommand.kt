/*
 * Implements "clear": it parses the caller's id as a UUID, passes it to the repository's
 * deleteByOwner, and puts the returned count into a successful Response.
 */
package commands

import database.Repository
import models.HumanBeing
import network.Response
import java.util.UUID
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
class ClearCommand(@Contextual private var repository: Repository) : Command {
    override val name: String = "clear"
    override val description: String = "очистить коллекцию"
    override val args: List<CommandArgType> = listOf(CommandArgType.NONE)
    override val type: CommandType = CommandType.SIMPLE

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {

        // A blank id is rejected here, so UUID.fromString never sees an empty string; a malformed
        // non-blank id still throws IllegalArgumentException.
        if (userId.isBlank()) return Response(false, "Не удалось определить пользователя.")

        val ownerId = UUID.fromString(userId)
        val deletedCount = repository.deleteByOwner(ownerId)
        return Response(true, "Удалено объектов: $deletedCount.")

    }
}
