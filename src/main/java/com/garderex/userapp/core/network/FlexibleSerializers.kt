/*
 * Lenient serializers for DTO fields whose type the backends don't keep steady: the same key arrives
 * as a string, a number or a boolean depending on the endpoint. Each one reads any JSON primitive
 * and yields null for JSON null or a value it can't read (for numbers and flags also a blank string),
 * instead of failing the whole response. Encoding writes the plain value.
 */
package com.garderex.userapp.core.network

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.descriptors.nullable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Reads the value as a JSON primitive; other decoders read it as a string. */
private fun Decoder.decodeFlexiblePrimitive(): JsonPrimitive? {
    if (this is JsonDecoder) {
        return decodeJsonElement() as? JsonPrimitive
    }
    @OptIn(ExperimentalSerializationApi::class)
    return if (decodeNotNullMark()) JsonPrimitive(decodeString()) else decodeNull()
}

/** Content of a non-null primitive, trimmed, or null when blank. */
private fun JsonPrimitive.textOrNull(): String? {
    if (this is JsonNull) return null
    return content.trim().takeIf { it.isNotEmpty() }
}

private fun JsonPrimitive.toLongOrNull(): Long? {
    val text = textOrNull() ?: return null
    if (!isString) {
        booleanOrNull?.let { return if (it) 1L else 0L }
    }
    return text.toLongOrNull() ?: text.toDoubleOrNull()?.takeIf { it.isFinite() }?.toLong()
}

private fun JsonPrimitive.toBooleanOrNull(): Boolean? {
    val text = textOrNull() ?: return null
    return when (text.lowercase()) {
        "true" -> true
        "false" -> false
        else -> text.toDoubleOrNull()?.let { it != 0.0 }
    }
}

@OptIn(ExperimentalSerializationApi::class)
private fun <T : Any> Encoder.encodeNullable(value: T?, encode: Encoder.(T) -> Unit) {
    if (value == null) encodeNull() else encode(value)
}

@OptIn(ExperimentalSerializationApi::class)
private fun flexibleDescriptor(name: String, kind: PrimitiveKind): SerialDescriptor =
    PrimitiveSerialDescriptor("com.garderex.userapp.core.network.$name", kind).nullable

/** A string that may arrive as a string, a number (kept as written, e.g. "12.50") or a boolean. */
object FlexibleStringOrNullSerializer : KSerializer<String?> {
    override val descriptor: SerialDescriptor = flexibleDescriptor("FlexibleStringOrNull", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String? {
        val primitive = decoder.decodeFlexiblePrimitive() ?: return null
        if (primitive is JsonNull) return null
        return primitive.content
    }

    override fun serialize(encoder: Encoder, value: String?) = encoder.encodeNullable(value) { encodeString(it) }
}

/** A whole number that may arrive as a number, a numeric string ("12", "12.0") or a boolean (1/0). */
object FlexibleLongOrNullSerializer : KSerializer<Long?> {
    override val descriptor: SerialDescriptor = flexibleDescriptor("FlexibleLongOrNull", PrimitiveKind.LONG)

    override fun deserialize(decoder: Decoder): Long? = decoder.decodeFlexiblePrimitive()?.toLongOrNull()

    override fun serialize(encoder: Encoder, value: Long?) = encoder.encodeNullable(value) { encodeLong(it) }
}

/** A flag or small number that may arrive as true/false (1/0), a number or a numeric string. */
object FlexibleBooleanOrIntOrNullSerializer : KSerializer<Int?> {
    override val descriptor: SerialDescriptor = flexibleDescriptor("FlexibleBooleanOrIntOrNull", PrimitiveKind.INT)

    override fun deserialize(decoder: Decoder): Int? {
        val primitive = decoder.decodeFlexiblePrimitive() ?: return null
        val text = primitive.textOrNull() ?: return null
        return when (text.lowercase()) {
            "true" -> 1
            "false" -> 0
            else -> primitive.toLongOrNull()?.toInt()
        }
    }

    override fun serialize(encoder: Encoder, value: Int?) = encoder.encodeNullable(value) { encodeInt(it) }
}

/** A flag that may arrive as a boolean, a number (non-zero is true) or a string of either. */
object FlexibleBooleanOrNullSerializer : KSerializer<Boolean?> {
    override val descriptor: SerialDescriptor = flexibleDescriptor("FlexibleBooleanOrNull", PrimitiveKind.BOOLEAN)

    override fun deserialize(decoder: Decoder): Boolean? = decoder.decodeFlexiblePrimitive()?.toBooleanOrNull()

    override fun serialize(encoder: Encoder, value: Boolean?) = encoder.encodeNullable(value) { encodeBoolean(it) }
}

/** The non-null form of [FlexibleStringOrNullSerializer]: JSON null reads as an empty string. */
object FlexibleStringSerializer : KSerializer<String> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("com.garderex.userapp.core.network.FlexibleString", PrimitiveKind.STRING)

    override fun deserialize(decoder: Decoder): String = FlexibleStringOrNullSerializer.deserialize(decoder).orEmpty()

    override fun serialize(encoder: Encoder, value: String) = encoder.encodeString(value)
}
