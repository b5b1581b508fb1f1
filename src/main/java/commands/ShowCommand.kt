/*
 * Builds a successful Response listing the repository's elements from getAll, one per line, or a
 * fixed message when there are none.
 */
package commands

import database.Repository
import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import models.HumanBeing
import network.Response

@Serializable
class ShowCommand(
    @Contextual private val repository: Repository,
    override val name: String = "show",
    override val description: String = "вывести все элементы коллекции",
    override val type: CommandType = CommandType.SIMPLE,
    override val args: List<CommandArgType> = listOf(CommandArgType.NONE)
) : Command {

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        val items = repository.getAll()
        // Success is true even for an empty collection.
        return if (items.isEmpty()) {
            Response(true, "Коллекция пуста.")
        } else {
            // Elements are joined in getAll order with no trailing newline, so two items give
            // "A\nB".
            Response(true, items.joinToString("\n") { it.toString() })
        }
    }
}
