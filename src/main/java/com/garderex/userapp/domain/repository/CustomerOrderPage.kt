/*
 * One loaded page of customer orders, where hasMore tells whether another page exists.
 */
package com.garderex.userapp.domain.repository

data class CustomerOrderPage(
    val items: List<CustomerOrder>,
    val hasMore: Boolean,
)
