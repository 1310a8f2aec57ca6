/*
 * Holds weights as a Long count of centigrams, with truncating purity and whole-gram conversions.
 * Gram text is parsed and formatted with the same sign, dot and digit checks as the money parser.
 * formatGramsFixed3 works on text alone: it keeps exactly three fraction digits and returns
 * "0.000" instead of throwing on null, empty or malformed input.
 */
package com.garderex.userapp.core.money

/**
 * 固定点重量，内部为整数百分之一克（厘克）。
 */
@JvmInline
value class Weight(val centigram: Long) {

    /** 按万分率折算（如 9999 = 99.99% 纯度），截断向零；Long 运算精确。 */
    fun applyPurityRoundDown(purityBps: Long): Weight = Weight(centigram * purityBps / 10_000L)

    /** 整克数，向零截断。 */
    fun grams(): Long = centigram / 100

    /** 两位小数格式化：负数保留符号（同 Money.formatYuan 模式）。 */
    fun formatGrams(): String {
        var c = centigram
        val negative = c < 0
        if (negative) c = -c
        val g = c / 100
        // Using the absolute value keeps the remainder in 0..99; -50 centigrams formats as
        // "-0.50".
        val fraction = (c % 100).toString().padStart(2, '0')
        return "${if (negative) "-" else ""}$g.$fraction"
    }

    companion object {
        fun ofCentigram(centigram: Long): Weight = Weight(centigram)

        /** 解析克字符串（如 "12.345"、"-0.505"）为厘克：百分之一克以下一律向零丢弃
         *  （同 Money.ofYuan 元→分模式）。 */
        fun ofGramsRoundDown(grams: String): Weight = Weight(parseGramsRoundDown(grams))
    }
}

internal fun parseGramsRoundDown(grams: String): Long {
    var s = grams.trim()
    require(s.isNotEmpty()) { "重量字符串不能为空" }
    var negative = false
    when (s.first()) {
        '-' -> {
            negative = true
            s = s.substring(1)
        }
        '+' -> s = s.substring(1)
        else -> Unit
    }
    require(s.isNotEmpty()) { "重量字符串缺少数字部分: $grams" }

    val dot = s.indexOf('.')
    val (intPart, fracPart) = if (dot >= 0) {
        require(s.indexOf('.', dot + 1) < 0) { "重量字符串包含多个小数点: $grams" }
        s.substring(0, dot) to s.substring(dot + 1)
    } else {
        s to ""
    }
    require(intPart.all { it in '0'..'9' }) { "重量整数部分非法: $grams" }
    require(fracPart.all { it in '0'..'9' }) { "重量小数部分非法: $grams" }

    val gramPart = if (intPart.isEmpty()) 0L else intPart.toCentigramLongOrThrow(grams)
    val centigram = try {
        Math.addExact(Math.multiplyExact(gramPart, 100L), when {
            fracPart.isEmpty() -> 0L
            // "12.345" gives 1200+30+4=1234; the third digit is dropped.
            fracPart.length == 1 -> (fracPart[0] - '0') * 10L
            else -> (fracPart[0] - '0') * 10L + (fracPart[1] - '0')
        })
    } catch (e: ArithmeticException) {
        throw IllegalArgumentException("重量数值过大或非法: $grams", e)
    }
    return if (negative) -centigram else centigram
}

private fun String.toCentigramLongOrThrow(original: String): Long =
    toLongOrNull() ?: throw IllegalArgumentException("重量数值过大或非法: $original")

/**
 * 克重字符串的逐字截断式三位小数规范（向零截断，不四舍五入）：
 * 非法/空串回退为 "0.000"。
 */
fun formatGramsFixed3(grams: String?): String {
    var s = grams?.trim().orEmpty()
    if (s.isEmpty()) return "0.000"
    // The sign is noted before it is stripped, so "-" alone reaches the empty check and returns
    // "0.000".
    val negative = s.startsWith('-')
    if (s.startsWith('-') || s.startsWith('+')) s = s.substring(1)
    if (s.isEmpty()) return "0.000"
    val dot = s.indexOf('.')
    if (dot >= 0 && s.indexOf('.', dot + 1) >= 0) return "0.000"
    val intPart = if (dot < 0) s else s.substring(0, dot)
    // An empty integer part becomes "0", so ".5" formats as "0.500"; leading zeros in a non-empty
    // part are kept.
    val intDigits = intPart.ifEmpty { "0" }
    val fracDigits = if (dot < 0) "" else s.substring(dot + 1)
    if (!intDigits.all { it in '0'..'9' } || !fracDigits.all { it in '0'..'9' }) return "0.000"
    val frac = when {
        fracDigits.isEmpty() -> "000"
        // Digits past the third are cut, not rounded: "1.23456" gives "1.234".
        fracDigits.length >= 3 -> fracDigits.substring(0, 3)
        else -> fracDigits.padEnd(3, '0')
    }
    return buildString {
        // The minus sign is written only for a non-zero result, so "-0.0004" gives "0.000".
        if (negative && (intDigits != "0" || frac != "000")) append('-')
        append(intDigits).append('.').append(frac)
    }
}
