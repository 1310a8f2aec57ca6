/*
 * Declares the closed set of user events for a screen with a mail tab, a self-delivery counter tab
 * and a non-logistics tab, plus rules, agreement and notice dialogs. Field edits carry raw text,
 * image actions carry list positions, and dialogs follow a show, confirm or dismiss pattern.
 */
package com.garderex.userapp.feature.wallet

import com.garderex.userapp.core.mvi.UiEvent

/**
 * Being sealed, a `when` over these events can be exhaustive, so adding a subtype makes every such
 * `when` handle it.
 */
sealed interface StoreGoldEvent : UiEvent {
    data object Load : StoreGoldEvent

    // 邮寄
    data class TabChanged(val index: Int) : StoreGoldEvent
    /**
     * Weights stay as raw input text, so empty or non-numeric values reach the handler unparsed.
     */
    data class PtWeightChanged(val value: String) : StoreGoldEvent
    data class AuWeightChanged(val value: String) : StoreGoldEvent
    data class AgWeightChanged(val value: String) : StoreGoldEvent
    data class ExpressNoChanged(val value: String) : StoreGoldEvent
    data object ScanExpressNo : StoreGoldEvent
    data object PickMailImage : StoreGoldEvent
    /**
     * The index is a position in the mail image list.
     */
    data class RemoveMailImage(val index: Int) : StoreGoldEvent
    data object ToggleMailAgreement : StoreGoldEvent
    data object SubmitMail : StoreGoldEvent
    // 自送柜台
    data class KauWeightChanged(val value: String) : StoreGoldEvent
    data class TaobaoOrderNoChanged(val value: String) : StoreGoldEvent
    // 非物流
    data class NonLogisticsWeightChanged(val value: String) : StoreGoldEvent
    data object PickNonLogisticsImage : StoreGoldEvent
    data class RemoveNonLogisticsImage(val index: Int) : StoreGoldEvent
    data object ToggleNonLogisticsAgreement : StoreGoldEvent
    data object SubmitNonLogistics : StoreGoldEvent
    // 规则弹窗
    data object ShowRules : StoreGoldEvent
    data object ConfirmRules : StoreGoldEvent
    data object DismissRules : StoreGoldEvent
    // 存金协议弹窗
    data object ShowSaveGoldAgreement : StoreGoldEvent
    data object ConfirmSaveGoldAgreement : StoreGoldEvent
    data object DismissSaveGoldAgreement : StoreGoldEvent
    // 邮寄协议弹窗
    data object ShowMailAgreement : StoreGoldEvent
    data object ConfirmMailAgreement : StoreGoldEvent
    data object DismissMailAgreement : StoreGoldEvent
    // 防诈骗/申报弹窗 —— forMail：true=邮寄 tab，false=非物流 tab
    data class ShowAntiFraudAgreement(val forMail: Boolean) : StoreGoldEvent
    data object ConfirmAntiFraudAgreement : StoreGoldEvent
    data object DismissAntiFraudAgreement : StoreGoldEvent
    // 通用提示弹窗（提交结果等）
    data object DismissNotice : StoreGoldEvent
}
