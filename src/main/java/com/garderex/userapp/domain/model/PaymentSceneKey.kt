/*
 * Lists the payment scenes, each paired with the exact string used for it on the wire.
 */
package com.garderex.userapp.domain.model

enum class PaymentSceneKey(val wireValue: String) {
    BALANCE_RECHARGE("balanceRecharge"),
    REPLENISH("replenish"),
    PURCHASE_AU("purchaseAu"),
    PURCHASE_PT("purchasePt"),
    PURCHASE_AG("purchaseAg"),
    MALL("mall"),
    GROUP_BUY_DEPOSIT("groupBuyDeposit"),
    GROUP_BUY_FINAL("groupBuyFinal"),
    GROUP_BUY_SHIPPING("groupBuyShipping"),
    GROUP_BUY_DEPOSIT_AG("groupBuyDepositAg"),
    GROUP_BUY_FINAL_AG("groupBuyFinalAg"),
    GROUP_BUY_SHIPPING_AG("groupBuyShippingAg"),
    GROUP_BUY_NORMAL("groupBuyNormal"),
    GOLD_BAR_MALL("goldBarMall"),
    PICKUP("pickup"),
    CUSTOM("custom"),
    SECKILL("seckill"),
    SVIP_RECHARGE("svipRecharge");

    companion object {
        /**
         * Compares the input case-sensitively with each wireValue and returns null for unknown or
         * empty input instead of throwing, unlike valueOf.
         */
        fun fromWireValue(value: String): PaymentSceneKey? = entries.firstOrNull { it.wireValue == value }
    }
}
