/*
 * Suspends while the controller switches the selected customer order type.
 */
package com.garderex.userapp.feature.message

import com.garderex.userapp.domain.repository.CustomerOrderType

suspend fun selectCustomerOrderType(controller: CustomerOrdersController, type: CustomerOrderType) {
    controller.select(type)
}
