/*
 * Reports arrival only when the order matches the checkout's number and metal and carries the
 * fixed delivery, payment and status codes.
 */
package com.garderex.userapp.feature.materialtopup

import com.garderex.userapp.domain.model.GoldBarOrderDetail

internal fun isMaterialTopUpArrived(
    detail: GoldBarOrderDetail,
    checkout: MaterialTopUpCheckout
): Boolean = detail.orderNo == checkout.orderNo &&
    detail.deliveryType == 3 &&
    detail.metalType == checkout.metalType &&
    detail.payStatus == 1 &&
    detail.status == 3
