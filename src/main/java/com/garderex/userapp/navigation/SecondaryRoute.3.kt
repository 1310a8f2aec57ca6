/*
 * Defines the typed destinations for second-level screens as one sealed interface whose members
 * are marked @Serializable, so each route can be encoded and carried as navigation data. Screens
 * with no input are data objects. Screens with input are data classes holding ids, order numbers
 * or flags. Nullable fields with null defaults, as in the confirm routes, can be left out when
 * building the route. The companion holds a string helper that undoes a fixed set of percent
 * escapes.
 */
package com.garderex.userapp.navigation

import kotlinx.serialization.Serializable

/**
 * 二级路由
 */
sealed interface SecondaryRoute {

    /**
     * 饰品商城
     */
    @Serializable
    data object JewelryList : SecondaryRoute

    /**
     * 金条商城
     */
    @Serializable
    data object GoldBarList : SecondaryRoute

    /**
     * 首饰详情
     */
    @Serializable
    data class JewelryDetail(val productId: Long) : SecondaryRoute

    /**
     * 金条详情
     */
    @Serializable
    data class GoldBarDetail(val productId: Long) : SecondaryRoute

    /**
     * 秒杀商品详情
     */
    @Serializable
    data class FlashSaleDetail(val productId: Long) : SecondaryRoute

    /**
     * 秒杀订单确认
     */
    @Serializable
    data class FlashSaleConfirm(
        val preOrderNo: String,
        val msOrderId: String?,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute

    /**
     * 用户的群组列表
     */
    @Serializable
    data class FansGroups(val userId: Long) : SecondaryRoute

    /**
     * 创建群组
     */
    @Serializable
    data object CreateGroup : SecondaryRoute

    /**
     * 内容文章详情
     */
    @Serializable
    data class ContentArticle(val id: Long) : SecondaryRoute

    /**
     * 自提记录
     */
    @Serializable
    data class CustomerPickupRecords(val reservations: Boolean) : SecondaryRoute

    /**
     * 客服列表
     */
    @Serializable
    data object CustomerService : SecondaryRoute

    /**
     * 客服聊天
     */
    @Serializable
    data class CustomerChat(val teamCode: String, val name: String) : SecondaryRoute

    /**
     * 自选工厂列表
     */
    @Serializable
    data object CustomFactory : SecondaryRoute

    /**
     * 自选工厂详情
     */
    @Serializable
    data class CustomFactoryDetail(val productId: Long) : SecondaryRoute

    /**
     * 自选工厂订单
     */
    @Serializable
    data class CustomFactoryOrder(val orderId: Long) : SecondaryRoute

    /**
     * 按订单号打开自选工厂订单
     */
    @Serializable
    data class CustomFactoryOrderByNo(val orderNo: String) : SecondaryRoute

    /**
     * 自选工厂订单确认
     */
    @Serializable
    data class CustomFactoryConfirm(
        val orderId: Long,
        val selectedAddressId: Long? = null
    ) : SecondaryRoute

    /**
     * 优惠券
     */
    @Serializable
    data object Coupon : SecondaryRoute

    /**
     * 小数点精度测试页（仅测试用）
     */
    @Serializable
    data object DecimalPrecisionTest : SecondaryRoute

    /**
     * 路由工具函数
     */
    companion object {
        /**
         * 解码URL中的特殊字符
         */
        private fun String.decodeRoute(): String {
            // Each escape is replaced in turn, and "%25" goes last so a value is decoded only
            // once: "%2520" has no "%20" in it, so only the final step changes it, leaving "%20"
            // rather than a space. Only these seven escapes are handled, and matching is
            // case-sensitive, so "%2f" or "%3A" stay unchanged.
            return this
                .replace("%20", " ")
                .replace("%2F", "/")
                .replace("%26", "&")
                .replace("%3D", "=")
                .replace("%3F", "?")
                .replace("%23", "#")
                .replace("%25", "%")
        }
    }

}
