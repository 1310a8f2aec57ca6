/*
 * Reports a null content type for every tab, so all tabs share one.
 */
package com.garderex.userapp.feature.order

/** LazyRow 内容类型（每项均为 null） */
internal object OrderTypeTabsNullContentType : (OrderCenterTabSpec) -> Any? {
    override fun invoke(tab: OrderCenterTabSpec): Any? = null
}
