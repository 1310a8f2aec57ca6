/*
 * Defines every action the order screens can send through the UiEvent contract, as one closed set
 * of singleton and value-carrying cases. The events cover the order list (loading, refreshing,
 * paging, status filtering, badge counts), per-order actions, detail and logistics views, the
 * payment flow, and refund requests. Payment events model a sequence: a method is chosen and
 * confirmed, then either the cashier launch result or a wallet password submission arrives, and
 * dismiss events back out.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.core.mvi.UiEvent
import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.domain.model.PaymentMethodCode

/**
 * Being sealed, an exhaustive when over OrderEvent must handle each case, so adding an event
 * forces every such handler to change. Data classes compare by field values, so two Cancel events
 * with equal id and orderNo are equal.
 */
sealed interface OrderEvent : UiEvent {
    /** 加载订单列表 */
    data object LoadOrders : OrderEvent

    /** 刷新订单列表 */
    data object RefreshOrders : OrderEvent

    /** 加载更多（下一页） */
    data object LoadNextPage : OrderEvent

    /** 按状态筛选，status 可为空 */
    data class FilterByStatus(val status: OrderStatus?) : OrderEvent

    /** 取消订单 */
    data class Cancel(val id: Long, val orderNo: String) : OrderEvent

    /** 确认收货 */
    data class ConfirmReceipt(val id: Long, val orderNo: String) : OrderEvent

    /** 重试加载 */
    data object Retry : OrderEvent

    /** 加载订单详情 */
    data class LoadDetail(val orderNo: String) : OrderEvent

    /** 关闭详情 */
    data object CloseDetail : OrderEvent

    /** 加载物流信息 */
    data class LoadLogistics(val orderNo: String) : OrderEvent

    /** 切换物流展开/收起 */
    data object ToggleLogisticsExpanded : OrderEvent

    /** 选择支付方式 */
    data class SelectPaymentMethod(val method: PaymentMethodCode) : OrderEvent

    /** 用户点确认支付 */
    data object ConfirmPayment : OrderEvent

    /** 收银台打开结果，opened 表示是否成功打开 */
    data class YikeCashierLaunchResult(val opened: Boolean) : OrderEvent

    /** 关闭收银台选择页（取消支付） */
    data object DismissPayment : OrderEvent

    /** 钱包支付密码输入框提交 */
    data class PayPasswordSubmitted(val password: String) : OrderEvent

    /** 关闭密码输入框 */
    data object DismissPayPassword : OrderEvent

    /** 发起支付 */
    data class Pay(val orderNo: String) : OrderEvent

    /* ===== 退款（发起售后） ===== */

    /** 加载退款原因配置 */
    data object LoadRefundReasons : OrderEvent

    /** 显示/隐藏退款表单 */
    data class ShowRefundForm(val show: Boolean) : OrderEvent

    /** 选中退款原因 */
    data class SelectRefundReason(val index: Int) : OrderEvent

    /** 更新退款说明文字 */
    data class UpdateRefundReason(val text: String) : OrderEvent

    /** 提交退款申请 */
    data class SubmitRefund(
        val orderId: String,
        val reason: String,
        val images: List<String>,
    ) : OrderEvent

    /** 加载各标签角标数量 */
    data object LoadBadgeCounts : OrderEvent
}
