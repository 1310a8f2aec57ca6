/*
 * Exchanges a user id and phone for a token string, declaring ApiBusinessException for Java
 * callers.
 */
package com.garderex.userapp.data.remote.api

import com.garderex.userapp.core.network.ApiBusinessException
import com.garderex.userapp.core.network.appJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Requests a passport token for the gold quote service.
 */
interface GoldQuotePassportApi {
    @Throws(ApiBusinessException::class)
    suspend fun requestToken(userId: Long, phone: String): String
}

/*
 * Pulls a quote token out of loosely shaped JSON by accepting several success codes and several
 * token key names. extractGoldQuotePassportToken checks the envelope's code, then takes the data
 * field, or the root when data is absent, and passes it to quoteTokenOrNull, which accepts either
 * a bare string or an object holding one of the known keys.
 */
/**
 * A code outside this set rejects the response, while a null or non-numeric code is let through.
 */
private val QUOTE_SUCCESS_CODES = setOf(0, 200, 20000)
/**
 * Keys are tried in this order and the first non-blank value wins, so {"token":" ","wsToken":"x"}
 * yields "x".
 */
private val QUOTE_TOKEN_KEYS = listOf("token", "accessToken", "access_token", "passportToken", "wsToken")

/** 解析行情令牌响应；无法解析、业务码非成功或找不到令牌时返回 null。 */
internal fun extractGoldQuotePassportToken(responseText: String): String? {
    // Malformed text yields null instead of throwing, and a top-level array or primitive is
    // rejected on the next line.
    val root = runCatching { appJson.parseToJsonElement(responseText) }.getOrNull() ?: return null
    val obj = root as? JsonObject ?: return null
    if (obj.containsKey("code")) {
        val code = obj["code"]?.jsonPrimitive?.intOrNull
        if (code != null && code !in QUOTE_SUCCESS_CODES) {
            return null
        }
    }
    // Without data the root is searched, so {"code":0,"token":"t"} yields "t"; with data, only
    // data is searched, and {"data":"abc"} yields "abc".
    val dataElement = obj["data"] ?: obj
    quoteTokenOrNull(dataElement)?.let { return it }
    return null
}

/**
 * Values are trimmed and blanks rejected, arrays and JSON null give null, and numbers or booleans
 * come back as their text.
 */
private fun quoteTokenOrNull(element: JsonElement): String? {
    return when (element) {
        is JsonPrimitive -> element.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        is JsonObject -> QUOTE_TOKEN_KEYS.firstNotNullOfOrNull { key ->
            (element[key] as? JsonPrimitive)?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        }
        else -> null
    }
}
