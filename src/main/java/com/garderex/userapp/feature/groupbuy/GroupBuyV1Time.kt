/*
 * Parses group-buy time strings to epoch millis and derives display labels from them: a countdown,
 * an activity status, and a zero-final-payment check on orders.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.core.platform.parseAbsoluteIsoTimeMillis
import com.garderex.userapp.core.util.currentTimeMillis
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.GroupBuyV1Order

fun groupBuyTime(raw: String): Long? {
    // Plain "yyyy-MM-dd HH:mm:ss" values are read as UTC+8 local time
    return if (raw.matches(Regex("[0-9]{4}-[0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}"))) {
        // A space-separated value gets a T separator and a +08:00 offset appended before parsing.
        parseAbsoluteIsoTimeMillis(raw.replace(' ', 'T') + "+08:00")
    } else {
        parseAbsoluteIsoTimeMillis(raw)
    }
}

fun groupBuyRemaining(deadline: String, now: Long): String {
    // An unparseable deadline yields an empty label, and less than a minute left gives 剩余0分钟.
    val target = groupBuyTime(deadline) ?: return ""
    val remain = (target - now).coerceAtLeast(0L)
    if (target <= now) return "已到期"
    // Example: 90,060,000 ms left is 1501 minutes, which gives 1 day, 1 hour and 1 minute.
    val totalMinutes = remain / 60_000L
    val days = totalMinutes / (24L * 60L)
    val hours = (totalMinutes % (24L * 60L)) / 60L
    val minutes = totalMinutes % 60L
    return buildString {
        append("剩余")
        if (days > 0) append("${days}天")
        // Hours appear whenever days do, even at zero, as in 剩余1天0小时5分钟.
        if (days > 0 || hours > 0) append("${hours}小时")
        append("${minutes}分钟")
    }
}

fun groupBuyActivityStatus(activity: GroupBuyV1Activity, now: Long = currentTimeMillis()): String {
    return when (activity.status) {
        "SCATTERED" -> "已散团"
        "SCATTER_REFUNDING" -> "散团退款中"
        "CANCELLED" -> "已取消"
        "CANCEL_REFUNDING" -> "取消退款中"
        "FORMED" -> "已成团"
        "ACTIVE" -> when {
            // End time is checked before start time, and times that cannot be parsed fall through
            // to 报名中.
            groupBuyTime(activity.endTime)?.let { it <= now } == true -> "报名结束"
            groupBuyTime(activity.startTime)?.let { it > now } == true -> "未开始"
            else -> "报名中"
        }
        else -> activity.statusName.ifBlank { "活动状态待确认" }
    }
}

fun GroupBuyV1Order?.isZeroFinal(): Boolean {
    // A null order gives false. A finalDue such as "0.00" counts as zero, while non-numeric text
    // does not.
    return this?.status == "FINAL_PAYMENT_PENDING" &&
        finalDue.toDoubleOrNull() == 0.0
}
