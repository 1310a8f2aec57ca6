/*
 * Defines two style values, Standard and Compact, with no behaviour attached.
 */
package com.garderex.userapp.feature.order

enum class IntegralDeductionSectionStyle {
    Standard,
    Compact,
}
