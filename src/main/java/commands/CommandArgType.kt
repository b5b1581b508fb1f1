/*
 * Serializable argument kinds: a string value or none, as clear declares.
 */
package commands

import kotlinx.serialization.Serializable

@Serializable
enum class CommandArgType() {
    STRING,
    NONE
}
