package network

import kotlinx.serialization.Serializable

/**
 * The answer to one request, sent to the client as one JSON line.
 */
@Serializable
data class Response(val success: Boolean, val message: String)
