/*
 * Holds a fixed-length keypad password as Compose state, so slots redraw as digits change or
 * visibility flips.
 */
package com.garderex.userapp.feature.order

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 键盘状态只保存 0-9 数字，并负责明文与掩码的展示切换。 */
class PayPasswordInputState(private val length: Int = 6) {

    private val digits = mutableStateListOf<Int>()

    var visible by mutableStateOf(false)
        private set

    val size: Int get() = digits.size

    fun toggleVisibility() {
        visible = !visible
    }

    fun append(digit: Int) {
        // Out-of-range digits and input past length are dropped silently.
        if (digit in 0..9 && digits.size < length) digits.add(digit)
    }

    fun delete() {
        if (digits.isNotEmpty()) digits.removeAt(digits.lastIndex)
    }

    fun slotText(index: Int): String =
        digits.getOrNull(index)?.let { if (visible) it.toString() else "*" }.orEmpty()

    fun completePassword(): String? =
        if (digits.size == length) digits.joinToString(separator = "") else null

    fun clear() {
        // Clearing also hides the digits again.
        digits.clear()
        visible = false
    }
}
