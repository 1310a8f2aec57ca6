/*
 * Carries a merchant webview link read from the JSON key webview_url, plus a title that falls back
 * to a fixed default.
 */
package com.garderex.userapp.data.remote.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MerchantWebviewDto(
    @SerialName("webview_url") val webviewUrl: String = "",
    val title: String = "商家中心"
)
