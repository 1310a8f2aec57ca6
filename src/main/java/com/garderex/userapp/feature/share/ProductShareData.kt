/*
 * Holds a product's share details and turns them into a custom-scheme deep link, a web share URL,
 * or a URL-safe Base64 string of its JSON. decode reverses encode, returning null for blank input,
 * input longer than 16,384 characters, or a result with a non-positive id, a blank title or an
 * unsupported share domain.
 */
package com.garderex.userapp.feature.share

import com.garderex.userapp.navigation.H5Routes
import kotlin.io.encoding.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

@Serializable
data class ProductShareData(
    val business: ProductShareBusiness,
    val productId: Long,
    val title: String,
    val imageUrl: String,
    val priceText: String,
    val weightText: String = "",
    val recommender: String = "水贝搬运工",
    val shareDomain: String = H5Routes.site().shareDomain,
) {
    val deepLink: String
        get() = "shuibei://${business.linkHost}/$productId"

    val shareUrl: String
        get() = H5Routes.product(business.shareKey, productId, shareDomain)

    fun encode(): String = Base64.UrlSafe.encode(Json.encodeToString(this).encodeToByteArray())

    companion object {
        fun decode(value: String?): ProductShareData? {
            if (value.isNullOrBlank() || value.length > 16_384) return null
            // A bad Base64 or JSON payload is caught by runCatching and becomes null instead of
            // throwing.
            return runCatching { Json.decodeFromString<ProductShareData>(Base64.UrlSafe.decode(value).decodeToString()) }
                .getOrNull()
                ?.takeIf { it.productId > 0 && it.title.isNotBlank() && H5Routes.isSupportedShareDomain(it.shareDomain) }
        }
    }
}
