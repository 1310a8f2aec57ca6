/*
 * Reads a JSON primitive's content as text, giving an empty string for non-primitives or JSON
 * null.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

internal fun JsonElement?.text(): String = (this as? JsonPrimitive)?.contentOrNull.orEmpty()
