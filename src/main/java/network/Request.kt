package network

import kotlinx.serialization.Serializable
import models.HumanBeing

/**
 * One client request, read as one JSON line. login and register take the username and the
 * password as args and need no token; every other command needs the token they answer with.
 */
@Serializable
data class Request(
    val command: String,
    val args: List<String> = emptyList(),
    val humanBeing: HumanBeing? = null,
    val token: String? = null
)
