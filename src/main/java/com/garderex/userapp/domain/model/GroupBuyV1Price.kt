/*
 * Price breakdown kept as strings, so no arithmetic happens here.
 */
package com.garderex.userapp.domain.model

data class GroupBuyV1Price(val amount: String, val freight: String, val fee: String, val total: String)
