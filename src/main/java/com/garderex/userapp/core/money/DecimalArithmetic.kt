/*
 * Performs decimal arithmetic on two text operands and returns a fixed-scale string. calculate
 * checks the scale, parses each operand through parse, applies the chosen operation with the
 * bignum library, rounds to the requested fraction digits, then pads the fraction with zeros.
 * ROUND only rounds the left operand. Bad input is reported as IllegalArgumentException from
 * require.
 */
package com.garderex.userapp.core.money

import com.ionspin.kotlin.bignum.decimal.BigDecimal
import com.ionspin.kotlin.bignum.decimal.DecimalMode

object DecimalArithmetic {

    const val MAX_INPUT_LENGTH = 256
    const val MAX_SCALE = 18

    /**
     * Accepts an optional sign, then digits with an optional fraction, or a leading dot; with no
     * exponent form "1e5" fails, while "5." and ".5" pass.
     */
    private val decimalPattern =
        Regex("[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)")

    fun calculate(
        left: String,
        right: String,
        operation: DecimalOperation,
        scale: Int,
        rounding: DecimalRounding,
    ): String {
        require(scale in 0..MAX_SCALE) { "小数位数须为0至18位" }

        val leftNumber = parse(left)
        // ROUND never parses right, so any right text is accepted for it.
        val rightNumber = if (operation == DecimalOperation.ROUND) BigDecimal.ZERO else parse(right)

        val result = when (operation) {
            DecimalOperation.ADD -> leftNumber + rightNumber
            DecimalOperation.SUBTRACT -> leftNumber - rightNumber
            DecimalOperation.MULTIPLY -> leftNumber * rightNumber
            DecimalOperation.DIVIDE -> {
                require(rightNumber != BigDecimal.ZERO) { "除数不能为0" }
                // Division precision grows with the input lengths and the scale so the quotient
                // keeps enough digits before the final rounding; "10" by "3" at scale 2 gives
                // 2+1+2+8=13.
                val maxIntegerDigits =
                    (left.length + right.length + scale + 8).toLong()
                leftNumber.divide(
                    rightNumber,
                    DecimalMode(maxIntegerDigits, rounding.mode),
                )
            }
            DecimalOperation.ROUND -> leftNumber
        }.roundToDigitPositionAfterDecimalPoint(scale.toLong(), rounding.mode).toStringExpanded()

        // 展开形式为普通十进制；小数部分补零至 scale 位。
        val integer = result.substringBefore('.')
        // A result of "1.5" at scale 3 becomes "1.500"; at scale 0 only the integer text is
        // returned.
        return if (scale == 0) integer else "$integer.${result.substringAfter('.', "").padEnd(scale, '0')}"
    }

    private fun parse(value: String): BigDecimal {
        require(value.length <= MAX_INPUT_LENGTH) { "输入最多256个字符" }
        val normalized = value.trim()
        require(decimalPattern.matches(normalized)) {
            "请输入有效的十进制数字（不支持科学计数法）"
        }
        return BigDecimal.parseString(normalized.removePrefix("+"))
    }
}
