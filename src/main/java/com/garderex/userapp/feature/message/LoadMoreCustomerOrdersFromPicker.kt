/*
 * Picker-side entry that suspends while the controller loads more orders.
 */
package com.garderex.userapp.feature.message

suspend fun loadMoreCustomerOrdersFromPicker(controller: CustomerOrdersController) {
    controller.loadMore()
}
