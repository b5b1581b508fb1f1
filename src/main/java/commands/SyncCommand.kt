/*
 * Builds one JSON object from each command the invoker holds and sends the array as the message
 * text, in the invoker's registration order.
 */
package commands

import kotlinx.serialization.Contextual
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put
import models.HumanBeing
import network.Response
import runner.CommandInvoker

/**
 * Answers with a JSON array of the registered commands' name, description, args and type, so a
 * client learns what it may send.
 */
@Serializable
class SyncCommand(@Contextual private val invoker: CommandInvoker) : Command {
    override val name = "sync"
    override val description = "получить список доступных команд"
    override val args = listOf(CommandArgType.NONE)
    override val type = CommandType.SIMPLE

    override fun execute(args: List<String>, humanBeing: HumanBeing?, userId: String): Response {
        val commands = invoker.getCommands().values.map {
            buildJsonObject {
                put("name", it.name)
                put("description", it.description)
                // args is encoded as a JSON array of enum names, for example ["STRING"] for
                // update, and not as one string.
                put("args", Json.encodeToJsonElement(it.args))
                // type is sent by its enum name; MODEL marks the commands the invoker refuses
                // without a HumanBeing.
                put("type", it.type.name)
            }
        }
        // The array travels as a string inside the Response's message, so it is JSON-encoded twice
        // on the wire.
        return Response(true, JsonArray(commands).toString())
    }
}
