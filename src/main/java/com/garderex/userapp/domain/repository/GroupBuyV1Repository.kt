/*
 * Declares the V1 group-buy flow: browse activities and rules, join with a quantity, price and pay
 * a selection, then manage the order by its number through exit, quantity change, fulfillment,
 * tracking and receipt. Calls that change or price an order carry a requestId, a version, or both,
 * and the activity and order lists are paged.
 */
package com.garderex.userapp.domain.repository

import com.garderex.userapp.core.network.ApiResult
import com.garderex.userapp.domain.model.GroupBuyV1Activity
import com.garderex.userapp.domain.model.GroupBuyV1Address
import com.garderex.userapp.domain.model.GroupBuyV1Order
import com.garderex.userapp.domain.model.GroupBuyV1Page
import com.garderex.userapp.domain.model.GroupBuyV1Payment
import com.garderex.userapp.domain.model.GroupBuyV1PickupDates
import com.garderex.userapp.domain.model.GroupBuyV1Price
import com.garderex.userapp.domain.model.GroupBuyV1Selection
import com.garderex.userapp.domain.model.GroupBuyV1ShippingOption
import com.garderex.userapp.domain.model.GroupBuyV1Tracking

interface GroupBuyV1Repository {
    suspend fun activities(page: Int, tab: String): ApiResult<GroupBuyV1Page<GroupBuyV1Activity>>
    suspend fun activity(id: Long): ApiResult<GroupBuyV1Activity>
    suspend fun activityRules(): ApiResult<String>
    /**
     * Takes exactly the same arguments as pay, so a selection can be priced before paying with the
     * same values.
     */
    suspend fun preview(no: String, selection: GroupBuyV1Selection, requestId: String, version: Int): ApiResult<GroupBuyV1Price>
    suspend fun join(id: Long, quantity: Int, requestId: String): ApiResult<GroupBuyV1Order>
    suspend fun pay(no: String, selection: GroupBuyV1Selection, requestId: String, version: Int): ApiResult<GroupBuyV1Payment>
    /**
     * Passes close through as given, while resumePayment takes only the order number.
     */
    suspend fun payment(no: String, close: Boolean): ApiResult<GroupBuyV1Payment>
    suspend fun resumePayment(no: String): ApiResult<GroupBuyV1Payment>
    suspend fun orders(page: Int, status: String): ApiResult<GroupBuyV1Page<GroupBuyV1Order>>
    suspend fun order(no: String): ApiResult<GroupBuyV1Order>
    /**
     * Exit needs a requestId but no version, unlike changeQuantity and receive, which need a
     * version but no requestId.
     */
    suspend fun exit(no: String, requestId: String): ApiResult<GroupBuyV1Order>
    suspend fun changeQuantity(no: String, quantity: Int, version: Int): ApiResult<GroupBuyV1Order>
    /**
     * Addresses take no order number, unlike shippingOptions and pickupDates, which are fetched
     * per order.
     */
    suspend fun addresses(): ApiResult<List<GroupBuyV1Address>>
    suspend fun shippingOptions(no: String): ApiResult<List<GroupBuyV1ShippingOption>>
    suspend fun pickupDates(no: String): ApiResult<GroupBuyV1PickupDates>
    /**
     * Mirrors the arguments of fulfill, with version before requestId, which is the reverse of the
     * order used by preview and pay.
     */
    suspend fun previewFulfillment(no: String, selection: GroupBuyV1Selection, version: Int, requestId: String): ApiResult<GroupBuyV1Price>
    suspend fun fulfill(no: String, selection: GroupBuyV1Selection, version: Int, requestId: String): ApiResult<GroupBuyV1Order>
    suspend fun tracking(no: String): ApiResult<GroupBuyV1Tracking>
    suspend fun receive(no: String, version: Int): ApiResult<GroupBuyV1Order>
}
