/*
 * Lenient JSON readers that return empty values for missing or wrongly typed fields instead of
 * throwing.
 */
package com.garderex.userapp.core.im.ims

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * A missing or non-array items field gives an empty list.
 */
fun JsonObject.items(): List<JsonObject> =
    (this["items"] as? JsonArray)?.map(JsonElement::jsonObject) ?: emptyList()

/**
 * An absent key, a non-primitive value or a JSON null gives "".
 */
fun JsonObject.text(key: String): String =
    (this[key] as? JsonPrimitive)?.contentOrNull.orEmpty()
