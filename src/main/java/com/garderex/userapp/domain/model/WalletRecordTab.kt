/*
 * Lists the wallet record tabs in display order, each with its Chinese title.
 */
package com.garderex.userapp.domain.model

/**
 * 钱包记录分类 tab，每个 tab 持有中文 title。
 */
enum class WalletRecordTab(val title: String) {
    TRANSACTION("全部"),
    WITHDRAW("提现"),
    RECHARGE("充值"),
    BUY_MATERIAL("买料"),
    SELL_MATERIAL("卖料"),
    STORAGE("入库记录"),
    MATERIAL_DEDUCTION("出库记录");
}
