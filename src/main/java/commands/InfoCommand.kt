/*
 * Implements the argument-free info command, which answers each call with a Response built from
 * true and the repository's getInfo() result.
 */
package commands

import database.Repository
import models.HumanBeing
import network.Response
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable

@Serializable
class InfoCommand(@Contextual private val repository: Repository) : Command {
    override val name = "info"
    override val description = "вывести информацию о коллекции"
    override val type = CommandType.SIMPLE
    override val args = listOf(CommandArgType.NONE)

    /**
     * All three parameters are ignored, so the same repository text is returned whatever the
     * caller passes.
     */
    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        return Response(
            true,
            repository.getInfo()
        )
    }
}
