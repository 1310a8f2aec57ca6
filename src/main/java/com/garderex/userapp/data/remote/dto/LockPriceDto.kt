/*
 * Maps a lock-price order DTO into the domain LockPriceOrder, choosing among alternative camelCase
 * and snake_case fields by taking the first usable candidate in a fixed order. Expiry comes from
 * explicit millisecond fields first, then the parsed expireTime string, then creation time plus
 * LOCK_PRICE_TTL_MS. The parser turns UTC+8 civil times into epoch milliseconds through a
 * day-count helper.
 */
package com.garderex.userapp.data.remote.dto

import com.garderex.userapp.core.money.Money
import com.garderex.userapp.core.money.Weight
import com.garderex.userapp.domain.model.LOCK_PRICE_TTL_MS
import com.garderex.userapp.domain.model.LockOrderStatus
import com.garderex.userapp.domain.model.LockPriceOrder

fun LockPriceOrderDto.toDomain(): LockPriceOrder {
    val orderNo = orderNo.takeIf { it.isNotBlank() }
        ?: lockOrderNo ?: orderNoSnake
        ?: ""
    val metalCodeValue = metalType?.takeIf { it > 0 } ?: metalCode.takeIf { it > 0 } ?: 1
    // A zero fen value counts as absent, so the snake_case field and then the yuan string are
    // tried; an unparsable yuan string yields 0.
    val price = lockedPriceFen.takeIf { it != 0L }
        ?: lockedPriceFenSnake?.takeIf { it != 0L }
        ?: totalAmount?.takeIf { it.isNotBlank() }?.let { runCatching { Money.ofYuan(it).fen }.getOrDefault(0L) }
        ?: 0L
    val weight = when {
        weightCentigram != 0L -> Weight.ofCentigram(weightCentigram)
        weightCentigramSnake != null && weightCentigramSnake != 0L -> Weight.ofCentigram(weightCentigramSnake)
        // Gram weights are rounded down through their string form, and any conversion failure
        // gives zero weight.
        weight != null && weight > 0.0 -> runCatching { Weight.ofGramsRoundDown(weight.toString()) }.getOrElse { Weight.ofCentigram(0) }
        else -> Weight.ofCentigram(0)
    }
    val createdAt = createdAtMs.takeIf { it != 0L } ?: createdAtMsSnake ?: 0L
    // Without any expiry information the lock is assumed to last 15 minutes.
    val expiryAt = expiryAtMs ?: expiryAtMsSnake ?: parseExpireTimeToMs(expireTime) ?: (createdAt + LOCK_PRICE_TTL_MS)
    val totalAmountStr = totalAmount?.takeIf { it.isNotBlank() } ?: Money.ofFen(price).formatYuan()
    return LockPriceOrder(
        id = id,
        orderNo = orderNo,
        metalCode = metalCodeValue,
        lockedPrice = Money.ofFen(price),
        weight = weight,
        status = runCatching { LockOrderStatus.valueOf(status) }.getOrDefault(LockOrderStatus.LOCKED),
        createdAtMs = createdAt,
        expiryAtMs = expiryAt,
        totalAmountYuan = totalAmountStr,
        false,
    )
}

/**
 * Parses an expiry given either as epoch seconds/milliseconds or as a
 * "yyyy-MM-dd HH:mm[:ss]" (or ISO "T"-separated) time in UTC+8.
 */
fun parseExpireTimeToMs(raw: String?): Long? {
    val s = raw?.trim() ?: return null
    if (s.isEmpty()) return null
    s.toLongOrNull()?.let { secs ->
        // Values below 10^10 are taken as seconds, larger ones as milliseconds.
        return if (secs < 10_000_000_000L) secs * 1000 else secs
    }
    // A "T" separator becomes a space, so ISO and space-separated forms split into date and time
    // parts; seconds default to 0.
    val parts = s.replace('T', ' ').trim().split(' ')
    if (parts.size < 2) return null
    val dateParts = parts[0].split('-').mapNotNull { it.toIntOrNull() }
    val timeParts = parts[1].split(':').mapNotNull { it.toIntOrNull() }
    if (dateParts.size < 3 || timeParts.size < 2) return null
    val y = dateParts[0]; val m = dateParts[1]; val d = dateParts[2]
    val hh = timeParts[0]; val mm = timeParts.getOrElse(1) { 0 }; val ss = timeParts.getOrElse(2) { 0 }
    return civilToEpochMsUtc8(y, m, d, hh, mm, ss)
}

private fun civilToEpochMsUtc8(y: Int, m: Int, d: Int, hh: Int, mm: Int, ss: Int): Long {
    val days = daysFromCivil(y, m, d)
    val tod = hh * 3600L + mm * 60L + ss
    // Shift from UTC+8 local time to UTC.
    val epochSec = days * 86400L + tod - 8 * 3600L
    return epochSec * 1000L
}

/** Number of days since 1970-01-01 for the given proleptic Gregorian date. */
private fun daysFromCivil(y: Int, m: Int, d: Int): Long {
    val M = m.toLong()
    val D = d.toLong()
    val adjY = y.toLong() - if (M <= 2) 1L else 0L
    // Floors the division for negative years so each 400-year era, 146097 days, starts at a
    // multiple of 400.
    val era = (if (adjY >= 0) adjY else adjY - 399L) / 400L
    val yoe = adjY - era * 400L
    // Months count from March, so a leap day falls at the year's end: March gives 0 and January
    // gives (153*10+2)/5 = 306.
    val doy = (153 * (M + (if (M > 2) -3L else 9L)) + 2) / 5 + D - 1L
    val doe = yoe * 365 + yoe / 4 - yoe / 100 + doy
    // The subtraction aligns the March-based era count with the 1970-01-01 epoch.
    return era * 146097 + doe - 719468L
}
