/*
 * Builds a fixed, ordered catalogue of decimal test cases and runs any one of them through
 * DecimalArithmetic.calculate. Each case records its operands, operation, scale and rounding mode,
 * plus either an expected text result or an expected error message. runDecimalPrecisionCase
 * compares the outcome with those expectations and reports pass or fail. The cases cover exact
 * arithmetic, values beyond Long and Double range, input length and format limits, rounding modes,
 * zero boundaries and rejected input.
 */
package com.garderex.userapp.feature.mine

import com.garderex.userapp.core.money.DecimalArithmetic
import com.garderex.userapp.core.money.DecimalOperation
import com.garderex.userapp.core.money.DecimalRounding

/**
 * buildList keeps insertion order, so the groups appear in the order they are added below.
 */
val decimalPrecisionCases: List<DecimalPrecisionCase> = buildList {
    // Every case added through this helper goes into the 精确运算 group, and its scale defaults to 3.
    fun arithmetic(
        name: String,
        left: String,
        right: String,
        operation: DecimalOperation,
        expected: String,
        scale: Int = 3,
    ) {
        add(DecimalPrecisionCase(name, "精确运算", left, right, operation, scale, expected = expected))
    }

    // 0.1 + 0.2 must give exactly 0.3, shown with three digits as 0.300, with no binary
    // floating-point tail.
    arithmetic("经典0.1加0.2", "0.1", "0.2", DecimalOperation.ADD, "0.300")
    arithmetic("提货减10无浮点尾数", "24.24", "10", DecimalOperation.SUBTRACT, "14.240")
    arithmetic("三位加法进位", "999.999", "0.001", DecimalOperation.ADD, "1000.000")
    arithmetic("三位减法借位", "1.000", "0.001", DecimalOperation.SUBTRACT, "0.999")
    arithmetic("四位加法进位", "999.9999", "0.0001", DecimalOperation.ADD, "1000.0000", 4)
    arithmetic("四位减法借位", "1.0000", "0.0001", DecimalOperation.SUBTRACT, "0.9999", 4)
    arithmetic("三位与四位混合", "1.003", "0.0001", DecimalOperation.ADD, "1.0031", 4)
    arithmetic("三位乘法", "1.003", "3", DecimalOperation.MULTIPLY, "3.009")
    arithmetic("四位乘法", "1.2345", "2", DecimalOperation.MULTIPLY, "2.4690", 4)
    arithmetic("乘法完整保留八位", "1.2345", "0.0001", DecimalOperation.MULTIPLY, "0.00012345", 8)
    arithmetic("三位循环除法", "1", "3", DecimalOperation.DIVIDE, "0.333")
    arithmetic("四位循环除法", "2", "3", DecimalOperation.DIVIDE, "0.6667", 4)
    arithmetic("负数循环除法", "-2", "3", DecimalOperation.DIVIDE, "-0.6667", 4)
    // 1 ÷ 16 = 0.0625 is an exact tie at scale 3, so the expected 0.063 requires the default
    // rounding to round this half up.
    arithmetic("除法精确中点", "1", "16", DecimalOperation.DIVIDE, "0.063")
    arithmetic("负负相除", "-1", "-8", DecimalOperation.DIVIDE, "0.1250", 4)
    arithmetic("正负抵消", "14.2399", "-14.2399", DecimalOperation.ADD, "0.0000", 4)
    arithmetic("零乘负数", "0", "-999.9999", DecimalOperation.MULTIPLY, "0.0000", 4)

    // These expected values lie just outside the Long range or above 2^53, so every digit must
    // come out exactly.
    add(DecimalPrecisionCase("Long最大值加1", "大数边界", "9223372036854775807", "1", DecimalOperation.ADD, 0, expected = "9223372036854775808"))
    add(DecimalPrecisionCase("Long最小值减1", "大数边界", "-9223372036854775808", "1", DecimalOperation.SUBTRACT, 0, expected = "-9223372036854775809"))
    add(DecimalPrecisionCase("超过Double安全整数的加法", "大数边界", "9007199254740992", "1", DecimalOperation.ADD, 0, expected = "9007199254740993"))
    add(DecimalPrecisionCase("大数保留四位小数", "大数边界", "9223372036854775807.1234", "0.0001", DecimalOperation.ADD, 4, expected = "9223372036854775807.1235"))
    add(DecimalPrecisionCase("超过Long的乘法", "大数边界", "9223372036854775807", "10", DecimalOperation.MULTIPLY, 0, expected = "92233720368547758070"))
    // 18446744073709551614.2468 ÷ 2 = 9223372036854775807.1234, which keeps all four decimals on a
    // 20-digit integer part.
    add(DecimalPrecisionCase("大数除法不丢四位小数", "大数边界", "18446744073709551614.2468", "2", DecimalOperation.DIVIDE, 4, expected = "9223372036854775807.1234"))

    // An input of 256 nines is the longest accepted; adding 1 gives 1 followed by 256 zeros. A
    // 257-character input is rejected further down.
    add(DecimalPrecisionCase("256字符输入上界", "输入边界", "9".repeat(256), "1", DecimalOperation.ADD, 0, expected = "1" + "0".repeat(256)))
    add(DecimalPrecisionCase("256字符负数输入下界", "输入边界", "-" + "9".repeat(255), "1", DecimalOperation.SUBTRACT, 0, expected = "-1" + "0".repeat(255)))
    add(DecimalPrecisionCase("最小展示正数", "输入边界", "0.000000000000000001", expected = "0.000000000000000001", scale = 18))
    add(DecimalPrecisionCase("最小展示负数", "输入边界", "-0.000000000000000001", expected = "-0.000000000000000001", scale = 18))
    // The 19th decimal digit is below scale 18, so the result is eighteen zeros.
    add(DecimalPrecisionCase("超过18位的微小正数", "输入边界", "0.0000000000000000001", expected = "0.000000000000000000", scale = 18))
    // Negative zero is expected without its minus sign.
    add(DecimalPrecisionCase("负零归一", "输入边界", "-0.0000", expected = "0.0000", scale = 4))
    add(DecimalPrecisionCase("前导零与正号", "输入边界", "+0001.2300", expected = "1.2300", scale = 4))
    add(DecimalPrecisionCase("省略整数部分", "输入边界", ".125", expected = "0.125"))
    add(DecimalPrecisionCase("允许首尾空格", "输入边界", " 1.234 ", expected = "1.234"))

    // 1.2345 at scale 3 is a tie. HALF_AWAY_FROM_ZERO gives 1.235, while HALF_EVEN gives 1.234
    // because the kept digit 4 is already even.
    listOf(
        RoundingRow(DecimalRounding.CEILING, "1.235", "-1.234"),
        RoundingRow(DecimalRounding.FLOOR, "1.234", "-1.235"),
        RoundingRow(DecimalRounding.TOWARDS_ZERO, "1.234", "-1.234"),
        RoundingRow(DecimalRounding.AWAY_FROM_ZERO, "1.235", "-1.235"),
        RoundingRow(DecimalRounding.HALF_AWAY_FROM_ZERO, "1.235", "-1.235"),
        RoundingRow(DecimalRounding.HALF_EVEN, "1.234", "-1.234"),
    ).forEach { row ->
        add(DecimalPrecisionCase("${row.mode.label}正数", "三位舍入", "1.2345", rounding = row.mode, expected = row.positive))
        add(DecimalPrecisionCase("${row.mode.label}负数", "三位舍入", "-1.2345", rounding = row.mode, expected = row.negative))
        // replace turns the scale-3 expectation into the scale-4 one, for example 1.235 becomes
        // 1.2345 and 1.234 becomes 1.2344, which matches rounding 1.23445 at the next digit.
        add(DecimalPrecisionCase("${row.mode.label}四位正数", "四位舍入", "1.23445", scale = 4, rounding = row.mode, expected = row.positive.replace("1.23", "1.234")))
        add(DecimalPrecisionCase("${row.mode.label}四位负数", "四位舍入", "-1.23445", scale = 4, rounding = row.mode, expected = row.negative.replace("1.23", "1.234")))
    }

    // Each case below is added once unsigned and once with a leading minus, so the expected
    // results must mirror each other.
    listOf("", "-").forEach { sign ->
        listOf(
            "1.23449" to "1.234",
            "1.23450" to "1.235",
            "1.23451" to "1.235",
            "9.9995" to "10.000",
        ).forEach { (left, expected) ->
            add(DecimalPrecisionCase("中点边界$sign$left", "四舍五入", "$sign$left", expected = "$sign$expected"))
        }
        // 1.2355 under HALF_EVEN becomes 1.236 because the kept digit 5 is odd.
        add(DecimalPrecisionCase("中点取偶奇数位$sign", "银行家舍入", "${sign}1.2355", rounding = DecimalRounding.HALF_EVEN, expected = "${sign}1.236"))
        add(DecimalPrecisionCase("整数四舍五入$sign", "整数取整", "${sign}1.5", scale = 0, expected = "${sign}2"))
        // ±0.5 rounds to the even value 0, and the negative case must also print 0 with no sign.
        add(DecimalPrecisionCase("整数中点取偶归零$sign", "银行家舍入", "${sign}0.5", scale = 0, rounding = DecimalRounding.HALF_EVEN, expected = "0"))
        // 9.99995 at scale 4 rounds up into the integer part and gives 10.0000.
        add(DecimalPrecisionCase("四位舍入进整数$sign", "四舍五入", "${sign}9.99995", scale = 4, expected = "${sign}10.0000"))
    }

    listOf(
        Triple(DecimalRounding.CEILING, "2", "-1"),
        Triple(DecimalRounding.FLOOR, "1", "-2"),
        Triple(DecimalRounding.TOWARDS_ZERO, "1", "-1"),
        Triple(DecimalRounding.AWAY_FROM_ZERO, "2", "-2"),
    ).forEach { (mode, positive, negative) ->
        add(DecimalPrecisionCase("整数${mode.label}正数", "整数取整", "1.001", scale = 0, rounding = mode, expected = positive))
        add(DecimalPrecisionCase("整数${mode.label}负数", "整数取整", "-1.001", scale = 0, rounding = mode, expected = negative))
    }
    // Each value sits one digit past the scale. For scale 3, smallest is 0.001 and zero is 0.000,
    // so CEILING of -0.0001 must give unsigned 0.000.
    listOf("0.0001" to 3, "0.00001" to 4).forEach { (zeroBoundary, scale) ->
        listOf("", "-").forEach { sign ->
            val zero = "0." + "0".repeat(scale)
            val smallest = "0." + "0".repeat(scale - 1) + "1"
            add(DecimalPrecisionCase("零边界向上$sign$zeroBoundary", "零边界", "$sign$zeroBoundary", scale = scale, rounding = DecimalRounding.CEILING, expected = if (sign.isEmpty()) smallest else zero))
            add(DecimalPrecisionCase("零边界向下$sign$zeroBoundary", "零边界", "$sign$zeroBoundary", scale = scale, rounding = DecimalRounding.FLOOR, expected = if (sign.isNotEmpty()) "-$smallest" else zero))
        }
    }
    // 1 ÷ 3 = 0.333…, so CEILING gives 0.334 for the positive quotient but -0.333 for the negative
    // one.
    listOf(
        Triple(DecimalRounding.CEILING, "0.334", "-0.333"),
        Triple(DecimalRounding.FLOOR, "0.333", "-0.334"),
        Triple(DecimalRounding.TOWARDS_ZERO, "0.333", "-0.333"),
        Triple(DecimalRounding.AWAY_FROM_ZERO, "0.334", "-0.334"),
    ).forEach { (mode, positive, negative) ->
        add(DecimalPrecisionCase("循环除法${mode.label}正数", "精确运算", "1", "3", DecimalOperation.DIVIDE, rounding = mode, expected = positive))
        add(DecimalPrecisionCase("循环除法${mode.label}负数", "精确运算", "-1", "3", DecimalOperation.DIVIDE, rounding = mode, expected = negative))
    }

    // take(12) keeps the case name short for the 257-character input. Length alone decides which
    // error message is expected.
    listOf(
        "", " ", ".", "1.2.3", "NaN", "Infinity", "1e3", "1,234", "--1", "１２.３", "1 2", "9".repeat(257),
    ).forEach { invalid ->
        add(
            DecimalPrecisionCase(
                "拒绝非法输入${invalid.take(12)}",
                "异常输入",
                invalid,
                expectedError = if (invalid.length > 256) {
                    "输入最多256个字符"
                } else {
                    "请输入有效的十进制数字（不支持科学计数法）"
                },
            ),
        )
    }
    // -1 and 19 are the nearest scales outside the accepted 0 to 18.
    listOf(-1, 19).forEach { scale ->
        add(DecimalPrecisionCase("拒绝越界小数位$scale", "异常输入", "1", scale = scale, expectedError = "小数位数须为0至18位"))
    }
    add(DecimalPrecisionCase("拒绝除零", "异常输入", "1", "0", DecimalOperation.DIVIDE, expectedError = "除数不能为0"))
    // A divisor written as negative zero must also count as zero.
    add(DecimalPrecisionCase("拒绝除以负零", "异常输入", "0", "-0.0000", DecimalOperation.DIVIDE, expectedError = "除数不能为0"))
}

/**
 * A case passes only in one of two ways: no exception is thrown, no error is expected and the text
 * matches exactly; or an IllegalArgumentException is thrown whose message equals expectedError.
 * Any other exception type always fails.
 */
fun runDecimalPrecisionCase(case: DecimalPrecisionCase): DecimalPrecisionResult {
    return try {
        val actual = DecimalArithmetic.calculate(
            case.left,
            case.right,
            case.operation,
            case.scale,
            case.rounding,
        )
        DecimalPrecisionResult(case, actual, case.expectedError == null && actual == case.expected)
    } catch (error: Exception) {
        // If the exception has no message, the class name is reported instead.
        val actual = error.message ?: error::class.simpleName.orEmpty()
        DecimalPrecisionResult(
            case,
            actual,
            error is IllegalArgumentException && case.expectedError == actual,
        )
    }
}
