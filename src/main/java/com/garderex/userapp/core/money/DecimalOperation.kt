/*
 * Lists the operations calculate accepts, each with a display label.
 */
package com.garderex.userapp.core.money

enum class DecimalOperation(val label: String) {
    ADD("加法"),
    SUBTRACT("减法"),
    MULTIPLY("乘法"),
    DIVIDE("除法"),
    ROUND("舍入"),
}
