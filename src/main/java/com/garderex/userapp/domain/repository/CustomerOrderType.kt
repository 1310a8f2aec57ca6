/*
 * Lists the kinds of order and record a customer can browse. Each kind pairs a wire string used
 * with the API with a label shown to users.
 */
package com.garderex.userapp.domain.repository

enum class CustomerOrderType(val wire: String, val label: String) {
    MALL("mallOrder", "商城订单"),
    GOLD_BAR("goldBarOrder", "金条订单"),
    TRANSFER("buyGoldTransfer", "补料订单"),
    SECKILL("seckillOrder", "秒杀订单"),
    CUSTOM("custom", "定制订单"),
    WITHDRAW("withdraw", "提现记录"),
    RECHARGE("recharge", "充值记录"),
    GROUP_DEPOSIT("groupBuyDeposit", "团购定金订单"),
    GROUP_FINAL("groupBuyFinal", "团购尾款订单"),
}
