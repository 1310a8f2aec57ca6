package com.garderex.userapp.navigation

import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.feature.share.ProductShareBusiness
import io.ktor.http.Url

object DeepLinkRouter {
    const val SCHEME = "shuibei"

    private const val MAX_URL_LENGTH = 2048

    /**
     * Parses a shuibei:// link or an HTTPS share URL. Malformed, unknown,
     * encoded, duplicate, or oversized query values fail closed.
     */
    fun parse(rawUrl: String, nowMs: Long = currentTimeMillis()): String? {
        val value = rawUrl.trim()

        // HTTPS links branch off before the length and control-character tests below because
        // parseShareWebUrl repeats those tests itself.
        if (value.startsWith("https://", ignoreCase = true)) {
            return parseShareWebUrl(value)
        }

        if (value.isEmpty() || value.length > MAX_URL_LENGTH || value.any { it.code < 0x20 }) {
            return null
        }

        if (value.contains('#')) {
            return null
        }

        val schemeEnd = value.indexOf("://")
        if (schemeEnd <= 0 || value.substring(0, schemeEnd).lowercase() != SCHEME) {
            return null
        }

        val remainder = value.substring(schemeEnd + "://".length)
        val pathPart = remainder.substringBefore('?')
        val rawQuery = remainder.substringAfter('?', "")
        val params = allowedQueryParams(rawQuery) ?: return null
        if (pathPart.isBlank() || pathPart.contains('@')) return null

        val segments = pathPart.split('/').filter { it.isNotBlank() }
        val host = segments.firstOrNull()?.lowercase() ?: return null
        // A colon in the first segment, as in home:80, rejects the link rather than being read as
        // a port.
        if (host.contains(':')) return null

        val isInvite = host == "join-group"
        // Keys are already lowercased, so expiresAt on any host other than join-group rejects the
        // link even when the route itself is valid.
        if ("expiresat" in params && !isInvite) return null

        val rest = segments.drop(1)

        return when (host) {
            "home" -> requireEmpty(rest) { "main" }

            "product" ->
                rest.positiveId()?.let { "product_detail/$it?liveRoomId=0&action=view" }

            "gold-bar" ->
                rest.positiveId()?.let { AppRoutes.goldBarDetail(it) }

            "bei-mall", "bei_mall" -> {
                // A bare bei-mall opens the mall list, and one positive id opens a detail page.
                if (rest.isEmpty()) {
                    AppRoutes.BEI_MALL
                } else {
                    rest.positiveId()?.let { AppRoutes.beiMallDetail(it) }
                }
            }

            "article" ->
                rest.positiveId()?.let { AppRoutes.articleDetail(it) }

            "flash-sale" ->
                rest.positiveId()?.let { AppRoutes.flashSaleDetail(it) }

            "group-buy" ->
                rest.positiveId()?.let { AppRoutes.groupBuyDetail(it) }

            "live" ->
                rest.positiveId()?.let { AppRoutes.liveRoom(it) }

            "user" ->
                rest.positiveId()?.let { AppRoutes.userPersonal(it) }

            "group" ->
                rest.safeCode()?.let { AppRoutes.groupChat(it) }

            "cart" -> requireEmpty(rest) { "cart" }

            "order" -> requireEmpty(rest) { "order" }

            "profile" -> requireEmpty(rest) { "profile" }

            "settings" -> requireEmpty(rest) { "settings" }

            "customer-service" -> requireEmpty(rest) { "customer_service" }

            "ranking" -> requireEmpty(rest) { AppRoutes.RANKING }

            "join-group" ->
                rest.safeCode()
                    ?.takeIf { inviteIsActive(params, nowMs) }
                    ?.let { AppRoutes.joinGroup(it) }

            else -> null
        }
    }

    private fun parseShareWebUrl(raw: String): String? {
        if (raw.length > MAX_URL_LENGTH || raw.any { it.code < 0x20 } || raw.contains('#')) return null
        // A string that Url cannot parse yields null instead of throwing.
        val url = runCatching { Url(raw) }.getOrNull() ?: return null
        // Ktor reports 443 for https when no port is given, so only that port passes; credentials
        // or any query parameter reject the link.
        val defaultPort = url.port == 443
        if (!defaultPort || url.user != null || url.password != null || url.parameters.names().isNotEmpty()) {
            return null
        }

        val segments = H5Routes.shareWebPathSegments(url.host, url.encodedPath) ?: return null
        return when {
            segments.size == 2 && segments[0] == "group-buy" ->
                segments.last().toLongOrNull()?.takeIf { it > 0L }?.let(AppRoutes::groupBuyDetail)

            // Share paths look like share/product/<shareKey>/<id>; GROUP_BUY is skipped here,
            // leaving group-buy to the two-segment form above.
            segments.size == 4 && segments.take(2) == listOf("share", "product") -> {
                val business = ProductShareBusiness.entries.firstOrNull {
                    it != ProductShareBusiness.GROUP_BUY && it.shareKey == segments[2]
                } ?: return null
                val id = segments[3].toLongOrNull()?.takeIf { it > 0L } ?: return null
                // The rebuilt link uses the shuibei scheme, so this second parse call cannot come
                // back into this method.
                parse("$SCHEME://${business.linkHost}/$id")
            }

            else -> null
        }
    }

    /**
     * Requires exactly one segment that parses as a Long above zero; 12abc, a value past Long
     * range or two segments give null.
     */
    private fun List<String>.positiveId(): Long? =
        singleOrNull()?.toLongOrNull()?.takeIf { it > 0 }

    private fun List<String>.safeCode(): String? {
        // Decoding runs before the checks, so an encoded slash or space becomes a character that
        // the allow-list below rejects.
        val value = singleOrNull()?.let(::decodeRouteSegment) ?: return null
        if (value.length !in 1..64) return null
        // isLetterOrDigit is Unicode-aware, so letters outside ASCII also pass.
        if (value.any { !it.isLetterOrDigit() && it != '-' && it != '_' }) return null
        return value
    }

    private fun decodeRouteSegment(segment: String): String = segment
        .replace("%20", " ", ignoreCase = true)
        .replace("%2F", "/", ignoreCase = true)
        .replace("%25", "%", ignoreCase = true)
        .replace("%26", "&", ignoreCase = true)
        .replace("%3D", "=", ignoreCase = true)
        .replace("%3F", "?", ignoreCase = true)
        .replace("%23", "#", ignoreCase = true)

    /**
     * The route is built only when no segments follow the host.
     */
    private fun requireEmpty(list: List<String>, value: () -> String): String? =
        if (list.isEmpty()) value() else null

    private fun allowedQueryParams(query: String): Map<String, String>? {
        if (query.isBlank()) return emptyMap()
        // The return null inside this lambda leaves allowedQueryParams entirely because map is
        // inline; a pair without '=' gets an empty value.
        val params = query.split('&').map { pair ->
            val key = pair.substringBefore('=').lowercase()
            val value = pair.substringAfter('=', "")
            if (
                key !in setOf("source", "campaign", "expiresat") ||
                value.length > 128 ||
                '%' in key
            ) return null
            key to value
        }
        // Keys are lowercased first, so source=a&SOURCE=b counts as a duplicate and rejects the
        // link.
        if (params.map { it.first }.distinct().size != params.size) return null
        return params.toMap()
    }

    private fun inviteIsActive(params: Map<String, String>, nowMs: Long): Boolean {
        // A missing expiry means the invite never lapses, and a non-numeric expiry counts as
        // expired.
        val rawExpiry = params["expiresat"] ?: return true
        val expiresAt = rawExpiry.toLongOrNull() ?: return false
        // The comparison is strict: when expiresAt equals nowMs, say both are 1000, the invite is
        // already expired.
        return expiresAt > nowMs
    }
}
