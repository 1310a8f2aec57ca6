/*
 * Lists the user actions for the points-deduction panel. Only Input carries data, the raw text as
 * typed.
 */
package com.garderex.userapp.feature.order

/** 积分面板意图只表达用户动作，不携带输入草稿之外的服务端字段。 */
sealed interface IntegralDeductionAction {
    data object Blur : IntegralDeductionAction
    data object Increase : IntegralDeductionAction
    data object Decrease : IntegralDeductionAction
    data object ApplyMax : IntegralDeductionAction
    data object Clear : IntegralDeductionAction
    data class Input(val raw: String) : IntegralDeductionAction
}
