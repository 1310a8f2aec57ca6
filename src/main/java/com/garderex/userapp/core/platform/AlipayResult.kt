/*
 * Closed set of payment outcomes, so a when expression over AlipayResult must cover all four
 * cases.
 */
package com.garderex.userapp.core.platform

/**
 * 支付宝支付统一结果。
 * - [Success] 支付宝返回 9000
 * - [Processing] 支付宝返回 8000（处理中），调用方需以服务端订单为准查询
 * - [Cancelled] 用户主动取消
 * - [Failure] 失败，携带结果码与提示信息
 */
sealed class AlipayResult {
    data object Success : AlipayResult()
    data object Processing : AlipayResult()
    data object Cancelled : AlipayResult()
    /**
     * Only Failure carries data: a result code and a message for the user.
     */
    data class Failure(val code: String, val message: String) : AlipayResult()
}
