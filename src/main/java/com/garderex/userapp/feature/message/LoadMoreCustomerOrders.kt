/*
 * Asks the controller to load further customer orders, suspending until done.
 */
package com.garderex.userapp.feature.message

suspend fun loadMoreCustomerOrders(controller: CustomerOrdersController) {
    controller.loadMore()
}
