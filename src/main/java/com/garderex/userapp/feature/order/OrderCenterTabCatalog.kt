/*
 * Holds the fixed table of order-center tabs and their sub-tabs, and answers lookups against it by
 * order type. Mall sub-tabs filter by OrderStatus and include one after-sale entry. BeiMall
 * sub-tabs are built from BeiMallOrderTabCatalog. The other types map integer status codes to
 * labels through numericOrderType. Callers fetch a whole tab with get, or only the code-label
 * pairs with numericTabs and requiredNumericTabs, which both go through get.
 */
package com.garderex.userapp.feature.order

import com.garderex.userapp.domain.model.OrderStatus
import com.garderex.userapp.feature.beimall.BeiMallOrderTabCatalog

object OrderCenterTabCatalog {

    /**
     * Tabs and sub-tabs keep the order written here. The first entry of a numeric type uses null
     * for most types but -1 for FLASH and FACTORY.
     */
    val entries: List<OrderCenterTabSpec> = listOf(
        OrderCenterTabSpec(
            type = OrderCenterType.MALL,
            label = "商城订单",
            subTabs = listOf(
                mallFilter("全部", null),
                mallFilter("待付款", OrderStatus.PENDING_PAYMENT),
                mallFilter("待发货", OrderStatus.PENDING_SHIPMENT),
                mallFilter("待收货", OrderStatus.SHIPPED),
                mallFilter("待评价", OrderStatus.PENDING_REVIEW),
                mallFilter("已完成", OrderStatus.COMPLETED),
                OrderCenterSubTabSpec(
                    label = "退货/退款",
                    action = OrderCenterSubTabAction.OpenAfterSale
                ),
                mallFilter("已取消", OrderStatus.CANCELLED)
            )
        ),
        numericOrderType(
            type = OrderCenterType.GOLD,
            label = "金条订单",
            entries = listOf(null to "全部", 7 to "已锁价", 0 to "待付款", 10 to "待审核", 1 to "待发货", 2 to "待收货", 5 to "待自提", 3 to "已完成", 4 to "已取消")
        ),
        numericOrderType(
            type = OrderCenterType.FLASH,
            label = "秒杀订单",
            entries = listOf(-1 to "全部", 0 to "待支付", 4 to "已超时", 1 to "待发货", 2 to "已完成")
        ),
        numericOrderType(
            type = OrderCenterType.GROUP,
            label = "团购订单",
            entries = listOf(null to "全部", 1 to "待成团", 6 to "已成团", 4 to "待确认", 5 to "待发货", 2 to "已完成", 3 to "已超时")
        ),
        numericOrderType(
            type = OrderCenterType.POSTAL_DEPOSIT,
            label = "寄金订单",
            entries = listOf(null to "全部", 0 to "待签收", 1 to "已签收", 5 to "检测中", 2 to "待确认", 3 to "待充值", 4 to "已完成")
        ),
        numericOrderType(
            type = OrderCenterType.FACTORY,
            label = "定制订单",
            entries = listOf(-1 to "全部", 0 to "待生产", 1 to "待确认", 3 to "待发货", 5 to "已完成", 6 to "已取消")
        ),
        numericOrderType(
            type = OrderCenterType.LOCK_PRICE,
            label = "补料订单",
            entries = listOf(null to "全部", 0 to "已锁价", 1 to "待审核", 4 to "已完成", 2 to "已过期")
        ),
        OrderCenterTabSpec(
            type = OrderCenterType.BEI_MALL,
            label = "贝币订单",
            subTabs = BeiMallOrderTabCatalog.entries.map { (status, label) ->
                OrderCenterSubTabSpec(
                    label = label,
                    action = OrderCenterSubTabAction.BeiMallFilter(status)
                )
            }
        )
    )

    /**
     * This must stay below entries, since object properties initialise top to bottom and entries
     * would still be null here otherwise. If a type were repeated, only its last spec would be
     * kept.
     */
    private val entriesByType = entries.associateBy { it.type }

    /**
     * Throws IllegalStateException naming the type when no spec was registered for it.
     */
    fun get(type: OrderCenterType): OrderCenterTabSpec =
        checkNotNull(entriesByType[type]) { "Missing order-center tab mapping for $type" }

    /**
     * Keeps only NumericFilter sub-tabs, so MALL and BEI_MALL yield an empty list. For GROUP, the
     * first pair returned has a null code.
     */
    fun numericTabs(type: OrderCenterType): List<Pair<Int?, String>> =
        get(type).subTabs.mapNotNull { tab ->
            when (val action = tab.action) {
                is OrderCenterSubTabAction.NumericFilter -> action.status to tab.label
                else -> null
            }
        }

    /**
     * Fails with IllegalArgumentException on the first null code. FLASH and FACTORY pass because
     * their first code is -1, while GOLD throws at its first entry.
     */
    fun requiredNumericTabs(type: OrderCenterType): List<Pair<Int, String>> =
        numericTabs(type).map { (status, label) -> requireNotNull(status) to label }

    private fun mallFilter(label: String, status: OrderStatus?): OrderCenterSubTabSpec =
        OrderCenterSubTabSpec(
            label = label,
            action = OrderCenterSubTabAction.MallFilter(status)
        )

    /**
     * Wraps each code-label pair as a NumericFilter sub-tab, keeping the given order and any null
     * code.
     */
    private fun numericOrderType(
        type: OrderCenterType,
        label: String,
        entries: List<Pair<Int?, String>>
    ): OrderCenterTabSpec =
        OrderCenterTabSpec(
            type = type,
            label = label,
            subTabs = entries.map { (status, subLabel) ->
                OrderCenterSubTabSpec(
                    label = subLabel,
                    action = OrderCenterSubTabAction.NumericFilter(status)
                )
            }
        )
}
