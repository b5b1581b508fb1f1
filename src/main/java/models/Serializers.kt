/*
 * Lets kotlinx.serialization write UUID and LocalDate, which it has no built-in serializers for,
 * as plain JSON strings; HumanBeing turns both on for its file through UseSerializers.
 */
package models

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import java.time.LocalDate
import java.util.UUID

/**
 * A UUID is a JSON string such as "123e4567-e89b-12d3-a456-426614174000".
 */
object UUIDSerializer : KSerializer<UUID> {
    /**
     * A STRING primitive descriptor makes formats treat the value as a string and not as an
     * object.
     */
    override val descriptor = PrimitiveSerialDescriptor("UUID", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: UUID) = encoder.encodeString(value.toString())
    /**
     * fromString throws on a malformed string, so a bad id fails the whole decode, which
     * NetworkManager answers as an error.
     */
    override fun deserialize(decoder: Decoder): UUID = UUID.fromString(decoder.decodeString())
}

/**
 * A LocalDate is an ISO-8601 JSON string such as "2026-12-24".
 */
object LocalDateSerializer : KSerializer<LocalDate> {
    override val descriptor = PrimitiveSerialDescriptor("LocalDate", PrimitiveKind.STRING)
    override fun serialize(encoder: Encoder, value: LocalDate) = encoder.encodeString(value.toString())
    /**
     * parse throws on text that is not an ISO date.
     */
    override fun deserialize(decoder: Decoder): LocalDate = LocalDate.parse(decoder.decodeString())
}
