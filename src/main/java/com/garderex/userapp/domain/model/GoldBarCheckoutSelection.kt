/*
 * Describes what a checkout covers (one product and quantity, or a list of cart ids, optionally
 * deposit only) and round-trips it through a single navigation route string. toRouteArgument puts
 * a fixed marker before the JSON, and fromRouteArgument checks that marker before decoding.
 */
package com.garderex.userapp.domain.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

@Serializable
data class GoldBarCheckoutSelection(
    val productId: Long? = null,
    val quantity: Int? = null,
    val cartIds: List<Long>? = null,
    val depositOnly: Boolean = false,
    val isMaterialTopUp: Boolean = false,
    val requestId: String = newGoldBarCheckoutRequestId(),
) {
    fun toRouteArgument(): String = PREFIX + Json.Default.encodeToString(serializer(), this)

    companion object {
        private const val PREFIX = "checkout:"

        /** Parses a route argument made by [toRouteArgument]; returns null when it is missing the prefix or malformed. */
        fun fromRouteArgument(argument: String): GoldBarCheckoutSelection? {
            // Any string without the marker, including bare JSON, stops here without being parsed.
            if (!argument.startsWith(PREFIX)) return null
            // runCatching turns any decode failure, such as broken JSON or a field of the wrong
            // type, into null instead of an exception.
            return runCatching {
                Json.Default.decodeFromString(serializer(), argument.removePrefix(PREFIX))
            }.getOrNull()
        }
    }
}
