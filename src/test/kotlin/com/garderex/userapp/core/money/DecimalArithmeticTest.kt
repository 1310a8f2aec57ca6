/*
 * Tests DecimalArithmetic.calculate, which takes its operands as strings and returns a string
 * result rounded to the requested scale with the chosen rounding mode. It throws
 * IllegalArgumentException on bad input.
 */
package com.garderex.userapp.core.money

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class DecimalArithmeticTest {

    @Test
    fun roundsToTheScaleAndPadsTheFraction() {
        assertEquals("3.33", DecimalArithmetic.calculate("10", "3", DecimalOperation.DIVIDE, 2, DecimalRounding.HALF_AWAY_FROM_ZERO))
        // 2 × 1.5 is exactly 3, yet the result is padded to the three requested places.
        assertEquals("3.000", DecimalArithmetic.calculate("2", "1.5", DecimalOperation.MULTIPLY, 3, DecimalRounding.HALF_EVEN))
        assertEquals("0.3", DecimalArithmetic.calculate("0.1", "0.2", DecimalOperation.ADD, 1, DecimalRounding.HALF_EVEN))
        // FLOOR rounds toward negative infinity, so -1.25 goes down to -1.3 rather than up to
        // -1.2.
        assertEquals("-1.3", DecimalArithmetic.calculate("-1.25", "", DecimalOperation.ROUND, 1, DecimalRounding.FLOOR))
    }

    @Test
    fun roundingModesDifferAtTheMidpoint() {
        assertEquals("2", DecimalArithmetic.calculate("2.5", "", DecimalOperation.ROUND, 0, DecimalRounding.HALF_EVEN))
        assertEquals("3", DecimalArithmetic.calculate("2.5", "", DecimalOperation.ROUND, 0, DecimalRounding.HALF_AWAY_FROM_ZERO))
        assertEquals("2", DecimalArithmetic.calculate("2.9", "", DecimalOperation.ROUND, 0, DecimalRounding.TOWARDS_ZERO))
    }

    @Test
    fun rejectsBadInput() {
        assertThrows(IllegalArgumentException::class.java) {
            DecimalArithmetic.calculate("1", "0", DecimalOperation.DIVIDE, 2, DecimalRounding.HALF_EVEN)
        }
        assertThrows(IllegalArgumentException::class.java) {
            // Exponent notation such as 1e5 is not accepted as an operand.
            DecimalArithmetic.calculate("1e5", "1", DecimalOperation.ADD, 2, DecimalRounding.HALF_EVEN)
        }
        assertThrows(IllegalArgumentException::class.java) {
            DecimalArithmetic.calculate("1", "1", DecimalOperation.ADD, DecimalArithmetic.MAX_SCALE + 1, DecimalRounding.HALF_EVEN)
        }
    }
}
