/*
 * Content-type function for group-buy activity list items, ignoring the activity passed in.
 */
package com.garderex.userapp.feature.groupbuy

import com.garderex.userapp.domain.model.GroupBuyV1Activity

// Content type for activity items; always null.
private object GroupBuyActivityKey : (GroupBuyV1Activity) -> Any? {
    override fun invoke(item: GroupBuyV1Activity): Any? = null
}
