/*
 * Represents money as a whole number of fen in a Long value class. Adding, subtracting, rate and
 * halving steps stay in Long and truncate toward zero. parseYuanRoundDown builds the fen value
 * from yuan text after checking the sign, a single dot and digits, keeping at most two fraction
 * digits. formatYuan turns fen back into yuan text.
 */
package com.garderex.userapp.core.money

@JvmInline
value class Money(val fen: Long) : Comparable<Money> {

    override fun compareTo(other: Money): Int = fen.compareTo(other.fen)

    operator fun plus(other: Money): Money = Money(fen + other.fen)

    operator fun minus(other: Money): Money = Money(fen - other.fen)

    /** 按万分率折算（如 8782 = 87.82%）。分子分母皆整数，Long 运算精确，仅含
     *  一次截断舍入（向零）。 */
    fun applyRateRoundDown(rateBps: Long): Money = Money(fen * rateBps / 10_000L)

    /**
     * Long division truncates toward zero, so 5 fen gives 2 and -5 gives -2.
     */
    fun halfRoundDown(): Money = Money(fen / 2)

    /** 两位小数格式化：负数保留符号（带绝对值，避免 Kotlin `%` 的负数坑）。 */
    fun formatYuan(): String {
        var f = fen
        val negative = f < 0
        if (negative) f = -f
        val yuan = f / 100
        // Working on the absolute value keeps the remainder in 0..99; -505 fen gives 5 yuan,
        // fraction "05", text "-5.05".
        val fraction = (f % 100).toString().padStart(2, '0')
        return "${if (negative) "-" else ""}$yuan.$fraction"
    }

    companion object {
        fun ofFen(fen: Long): Money = Money(fen)

        /** 解析元字符串（如 "12.3"、"-5.05"、"+7.6"）为分，小数超过两位一律向零丢弃。 */
        fun ofYuan(yuan: String): Money = Money(parseYuanRoundDown(yuan))
    }
}

internal fun parseYuanRoundDown(yuan: String): Long {
    var s = yuan.trim()
    require(s.isNotEmpty()) { "金额字符串不能为空" }
    var negative = false
    when (s.first()) {
        '-' -> {
            negative = true
            s = s.substring(1)
        }
        '+' -> s = s.substring(1)
        else -> Unit
    }
    require(s.isNotEmpty()) { "金额字符串缺少数字部分: $yuan" }

    val dot = s.indexOf('.')
    val (intPart, fracPart) = if (dot >= 0) {
        require(s.indexOf('.', dot + 1) < 0) { "金额字符串包含多个小数点: $yuan" }
        s.substring(0, dot) to s.substring(dot + 1)
    } else {
        s to ""
    }
    require(intPart.all { it in '0'..'9' }) { "金额整数部分非法: $yuan" }
    require(fracPart.all { it in '0'..'9' }) { "金额小数部分非法: $yuan" }

    // An empty integer part, as in ".5", counts as 0 yuan, so ".5" yields 50 fen.
    val yuanPart = if (intPart.isEmpty()) 0L else intPart.toLongOrThrow(yuan)
    require(yuanPart <= (Long.MAX_VALUE - 99) / 100) { "金额数值过大或非法: $yuan" }
    val fen = yuanPart * 100 + when {
        fracPart.isEmpty() -> 0L
        // One fraction digit counts as tens of fen, so "12.3" gives 1230; digits past the second
        // are ignored, so "1.239" gives 123.
        fracPart.length == 1 -> (fracPart[0] - '0') * 10L
        else -> (fracPart[0] - '0') * 10L + (fracPart[1] - '0')
    }
    return if (negative) -fen else fen
}

private fun String.toLongOrThrow(original: String): Long =
    toLongOrNull() ?: throw IllegalArgumentException("金额数值过大或非法: $original")
