/*
 * Accepts a return route only when its path before any query matches a known native screen
 * pattern; it returns the route unchanged or null.
 */
package com.garderex.userapp.feature.materialtopup

import kotlin.text.Regex

internal fun validatedMaterialTopUpSource(route: String): String? {
    if (route.length > 4096) return null
    if (route.any { it.isWhitespace() || it == '#' || it == ':' || it == '\\' }) return null
    val base = route.substringBefore('?')
    val isNative = base.matches(
        Regex("(?:product_detail|flash_sale_detail|live_room|custom_factory_detail)/[1-9][0-9]*")
    ) || base == "flash_sale_confirm" || base.matches(
        Regex("group_buy/payment/[A-Za-z0-9_-]+")
    )
    // The query part is kept but is still screened, so braces or a double slash anywhere reject
    // the route; product_detail/42 passes, product_detail/042 fails.
    return route.takeIf { isNative && '{' !in it && '}' !in it && "//" !in it }
}
