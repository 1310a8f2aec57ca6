/*
 * Checkout choices with defaults, so callers pass only the fields that differ; addressId and
 * expectedShippingFee may stay null.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1Selection(
    val method: String = "BALANCE", val delivery: Int = 3, val express: Int = 0,
    val addressId: Long? = null, val name: String = "", val phone: String = "", val date: String = "",
    val password: String = "",
    val expectedShippingFee: String? = null,
)
