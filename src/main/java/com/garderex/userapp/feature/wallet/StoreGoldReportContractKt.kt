/*
 * Exposes the report step titles and rewrites OSS video URLs so that every query value has its
 * literal + and / percent-encoded.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.domain.model.postalDepositReportSteps

val postalReportStepTitles: List<String> = postalDepositReportSteps

/**
 * encodeOssVideoUrl 对 OSS 视频 URL 查询参数的值手动编码 "+" 和 "/"。
 */
fun encodeOssVideoUrl(url: String): String {
    // With limit = 2, any later ? stays inside the query; keys and parts without = are left
    // unchanged.
    val parts = url.split("?", limit = 2)
    if (parts.size < 2) return url
    val encoded = parts[1].split("&").joinToString("&") { part ->
        val kIdx = part.indexOf('=')
        if (kIdx == -1) part
        else {
            val key = part.substring(0, kIdx)
            val value = part.substring(kIdx + 1)
                .replace("+", "%2B")
                .replace("/", "%2F")
            "$key=$value"
        }
    }
    return "${parts[0]}?$encoded"
}
