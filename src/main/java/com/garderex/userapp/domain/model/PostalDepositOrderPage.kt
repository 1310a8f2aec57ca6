/*
 * One page of postal deposit orders; total may be null.
 */
package com.garderex.userapp.domain.model

data class PostalDepositOrderPage(
    val items: List<PostalDepositOrder>,
    val total: Long?,
    val hasMore: Boolean
)
