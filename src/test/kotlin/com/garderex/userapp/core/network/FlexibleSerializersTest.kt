/*
 * Decodes a one-row JSON object with kotlinx.serialization to check four lenient field
 * serializers, feeding each key a string, number, boolean or null. Every field in Row defaults to
 * null, so a body that names one key fills only that field. Every test decodes through row().
 */
package com.garderex.userapp.core.network

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

/** The lenient serializers read the forms the backends send for one key: string, number, boolean, null. */
class FlexibleSerializersTest {

    @Serializable
    private data class Row(
        @Serializable(with = FlexibleStringOrNullSerializer::class) val price: String? = null,
        @Serializable(with = FlexibleLongOrNullSerializer::class) val id: Long? = null,
        @Serializable(with = FlexibleBooleanOrIntOrNullSerializer::class) val flag: Int? = null,
        @Serializable(with = FlexibleBooleanOrNullSerializer::class) val enabled: Boolean? = null,
    )

    private val json = Json { ignoreUnknownKeys = true }

    private fun row(body: String): Row = json.decodeFromString(Row.serializer(), body)

    @Test
    fun stringKeepsNumbersAsWrittenAndNullStaysNull() {
        // The number 12.50 comes back as "12.50" with its trailing zero, so the serializer keeps
        // the JSON text as written rather than turning it into a double and printing that.
        assertEquals("12.50", row("""{"price":12.50}""").price)
        assertEquals("12.50", row("""{"price":"12.50"}""").price)
        assertEquals("true", row("""{"price":true}""").price)
        assertEquals(null, row("""{"price":null}""").price)
    }

    @Test
    fun longReadsNumbersNumericStringsAndFlagsButNotText() {
        assertEquals(42L, row("""{"id":"42"}""").id)
        // A whole-valued decimal such as 42.0 is accepted and becomes 42L.
        assertEquals(42L, row("""{"id":42.0}""").id)
        assertEquals(1L, row("""{"id":true}""").id)
        // An empty or non-numeric string yields null instead of failing the decode.
        assertEquals(null, row("""{"id":""}""").id)
        assertEquals(null, row("""{"id":"abc"}""").id)
    }

    @Test
    fun booleanOrIntTurnsFlagsIntoOneAndZero() {
        assertEquals(1, row("""{"flag":true}""").flag)
        // Strings are not limited to flags: "false" gives 0 and "2" keeps its value.
        assertEquals(0, row("""{"flag":"false"}""").flag)
        assertEquals(2, row("""{"flag":"2"}""").flag)
    }

    @Test
    fun booleanReadsNumbersAndStrings() {
        assertEquals(true, row("""{"enabled":1}""").enabled)
        assertEquals(false, row("""{"enabled":"0"}""").enabled)
        assertEquals(true, row("""{"enabled":"true"}""").enabled)
        // With the key absent, the null default applies.
        assertEquals(null, row("""{}""").enabled)
    }
}
